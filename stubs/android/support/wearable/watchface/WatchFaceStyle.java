/*
 * Stand-in for the Wear OS support library's WatchFaceStyle, which no registry here serves. It
 * keeps the one setting that MyWatchFace gives.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {
    private final boolean acceptsTapEvents;

    private WatchFaceStyle(boolean acceptsTapEvents) {
        this.acceptsTapEvents = acceptsTapEvents;
    }

    public static class Builder {
        private boolean acceptsTapEvents;

        public Builder(Service service) {
        }

        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            this.acceptsTapEvents = acceptsTapEvents;
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle(acceptsTapEvents);
        }
    }
}
