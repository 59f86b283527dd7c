/*
 * Stand-in for the Wear OS support library's WatchFaceStyle, which no registry here serves. Only
 * the Wear OS host, which is not rebuilt here, reads a style, so this one holds nothing.
 */
package android.support.wearable.watchface;

import android.app.Service;

public class WatchFaceStyle {

    public static class Builder {

        public Builder(Service service) {
        }

        /**
         * The flag is dropped here, while the support library's builder stores it in the style.
         */
        public Builder setAcceptsTapEvents(boolean acceptsTapEvents) {
            return this;
        }

        public WatchFaceStyle build() {
            return new WatchFaceStyle();
        }
    }
}
