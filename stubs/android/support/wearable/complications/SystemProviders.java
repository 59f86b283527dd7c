/*
 * Stand-in for the Wear OS support library's SystemProviders, which no registry here serves.
 */
package android.support.wearable.complications;

public class SystemProviders {
    public static final int WATCH_BATTERY = 1;
}
