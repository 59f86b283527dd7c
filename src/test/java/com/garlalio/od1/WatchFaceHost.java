/*
 * Replays, in a fixed order, the calls a watch makes to bring up a face. MyWatchFaceTest shares
 * this sequence, so every test starts from a created, sized and visible engine.
 */
package com.garlalio.od1;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.support.wearable.watchface.WatchFaceService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import watchscreen.WatchScreen;

/**
 * Does the part of Wear OS that starts a watch face: binds MyWatchFace, takes its engine, hands it
 * a 454 x 454 screen and makes it visible. Run it with `mvn test -Dtest=WatchFaceHost`; it writes
 * the frame to target/watchface.png.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchFaceHost {

    static WatchFaceService.Engine start(WatchScreen screen) {
        // create() runs the service's onCreate before any engine is made.
        MyWatchFace service = Robolectric.buildService(MyWatchFace.class).create().get();
        WatchFaceService.Engine engine = service.onCreateEngine();
        // This must come first: the stub engine keeps this holder, and every invalidate() draws
        // through it.
        engine.onCreate(screen);
        // Width and height come from the bitmap, so the layout matches the pixels the tests read.
        engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, screen.bitmap.getWidth(), screen.bitmap.getHeight());
        engine.onVisibilityChanged(true);
        return engine;
    }

    @Test
    public void run() throws IOException {
        WatchScreen screen = new WatchScreen(454, 454);
        start(screen);
        // The face's own timer ticks once, so the frame shows the live readouts.
        shadowOf(Looper.getMainLooper()).idle();
        File png = new File("target/watchface.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            screen.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("watch face frame: " + png.getAbsolutePath());
    }
}
