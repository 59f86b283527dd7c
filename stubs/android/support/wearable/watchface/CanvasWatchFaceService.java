/*
 * Stand-in for the Wear OS support library's CanvasWatchFaceService, which no registry here
 * serves. invalidate() draws one frame at once on the SurfaceHolder given to onCreate.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends WatchFaceService {

    public class Engine extends WatchFaceService.Engine {
        private SurfaceHolder holder;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            this.holder = holder;
        }

        /**
         * The support library only schedules a draw for the next display frame; this stub draws
         * the frame before returning.
         */
        public void invalidate() {
            Canvas canvas = holder.lockCanvas();
            try {
                onDraw(canvas, holder.getSurfaceFrame());
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
