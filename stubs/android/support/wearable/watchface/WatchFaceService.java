/*
 * Stand-in for the Wear OS support library's WatchFaceService, which no registry here serves. It
 * holds only the members that MyWatchFace uses. The callbacks are the host's to call: Wear OS on a
 * watch, Robolectric and the tests here.
 */
package android.support.wearable.watchface;

import android.app.NotificationManager;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.complications.ComplicationData;

public abstract class WatchFaceService extends WallpaperService {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";
    public static final int INTERRUPTION_FILTER_NONE = NotificationManager.INTERRUPTION_FILTER_NONE;
    public static final int TAP_TYPE_TAP = 2;

    public class Engine extends WallpaperService.Engine {
        /** Only Android's wallpaper machinery sets the base class's flag, so this one is kept here. */
        private boolean visible;

        /** The style and complications are read by the Wear OS host, which is not rebuilt here. */
        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        /**
         * The support library passes the default provider and the active ids on to the system.
         * This stub and setActiveComplications do nothing, so data arrives only through
         * onComplicationDataUpdate calls.
         */
        public void setDefaultSystemComplicationProvider(int complicationId, int systemProvider, int type) {
        }

        public void setActiveComplications(int... complicationIds) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
        }

        public void onInterruptionFilterChanged(int interruptionFilter) {
        }

        public void onTapCommand(int tapType, int x, int y, long eventTime) {
        }

        public void onComplicationDataUpdate(int complicationId, ComplicationData complicationData) {
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }
    }
}
