/*
 * Stand-in for the watch's screen, which no Robolectric SurfaceHolder gives: a SurfaceHolder over
 * a Bitmap. Each frame is drawn on the bitmap, and each posted frame is counted.
 */
package watchscreen;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

public class WatchScreen implements SurfaceHolder {
    public final Bitmap bitmap;
    public int frames;

    public WatchScreen(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Canvas lockCanvas() {
        return new Canvas(bitmap);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        // The dirty rectangle is ignored. A real SurfaceHolder keeps pixels outside it, but here
        // every pixel stays drawable.
        return lockCanvas();
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        frames++;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    // A bitmap has no surface, callbacks, format or size of its own to change.
    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
