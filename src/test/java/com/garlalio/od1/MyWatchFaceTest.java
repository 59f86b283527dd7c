/*
 * Exercises MyWatchFace end to end under Robolectric. Each test sets the clock, time zone and
 * saved settings, starts an engine on a bitmap-backed screen through WatchFaceHost, and calls
 * engine callbacks the way the system would. It then checks pixels, readout text, saved
 * preferences, sensor listeners and the count of posted frames. Readouts are reached by reflection
 * into the engine's layout, pixels are compared with a tolerance, and timers run by advancing
 * Robolectric's main looper. start() must run before any helper that touches engine or screen.
 */
package com.garlalio.od1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.ComplicationText;
import android.support.wearable.watchface.WatchFaceService;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import watchscreen.WatchScreen;

/**
 * One test a job of shared/JOBS.md, through the engine as WatchFaceHost starts it, on a 454 px
 * screen (the 320 px design scaled by 1.41875) at Tuesday 15 December 2026, 15:00:30 UTC.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.garlalio.od1")
public class MyWatchFaceTest {
    /**
     * Hand colours checked by assertPixel. At 15:00:30 the hour hand points to 3, the minute hand
     * to 12 and the second hand to 6, each checked 85 px from the centre at 227.
     */
    private static final int HOUR = Color.rgb(255, 210, 60);
    private static final int MINUTE = Color.rgb(60, 210, 255);
    private static final int SECOND = Color.rgb(255, 40, 40);
    private static final int GUIDE = Color.rgb(255, 0, 255);
    // Points on the screen: a corner, the hands' tips at 3, 12 and 6 o'clock, the time readout,
    // the guide area, a spot with no readout, and one inside the guide image.
    private static final int[] CORNER = {5, 449}, AT_3 = {312, 227}, AT_12 = {227, 142}, AT_6 = {227, 312};
    private static final int[] TIME = {227, 300}, GUIDE_AREA = {227, 400}, EMPTY = {20, 227}, GUIDE_SPOT = {170, 269};

    private final Application application = RuntimeEnvironment.getApplication();
    private SharedPreferences preferences;
    private WatchScreen screen;
    /**
     * Set by start(); tap, readout and text need it first.
     */
    private WatchFaceService.Engine engine;

    @Before
    public void setUp() {
        // A fixed zone keeps readouts independent of the machine running the tests; the time zone
        // test changes it and expects the face to follow.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // This is Robolectric's clock; idleFor moves it on from here, firing any timers due in
        // between.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-15T15:00:30Z").toEpochMilli());
        // This is the same preferences file the face uses, named by app_id. Robolectric gives each
        // test a fresh application, so a key not set here reads as its default.
        preferences = application.getSharedPreferences(application.getString(R.string.app_id), Context.MODE_PRIVATE);
    }

    private void start() {
        // A fresh screen each time, so a second start() in one test shows only what the new engine
        // draws from saved settings.
        screen = new WatchScreen(454, 454);
        engine = WatchFaceHost.start(screen);
    }

    private void tap(int[] point) {
        engine.onTapCommand(WatchFaceService.TAP_TYPE_TAP, point[0], point[1], 0);
    }

    private TextView readout(String tag) throws ReflectiveOperationException {
        // getDeclaredField looks only at the engine's own class, not its superclasses, so the
        // field must be declared in MyWatchFace's engine itself.
        Field layout = engine.getClass().getDeclaredField("informationLayout");
        layout.setAccessible(true);
        return ((RelativeLayout) layout.get(engine)).findViewWithTag(tag);
    }

    private String text(String tag) throws ReflectiveOperationException {
        return readout(tag).getText().toString();
    }

    private int background(int drawable) {
        // The art's top-left pixel is taken as its colour at CORNER, so these checks rely on the
        // art matching that colour there.
        return BitmapFactory.decodeResource(application.getResources(), drawable).getPixel(0, 0);
    }

    private void assertPixel(int expected, int[] point) {
        int actual = screen.bitmap.getPixel(point[0], point[1]);
        // Alpha is ignored and the three channel gaps are summed. HOUR against (250, 205, 70)
        // gives 5 + 5 + 10 = 20, under 60, so scaled or anti-aliased colours still pass.
        int off = Math.abs(Color.red(actual) - Color.red(expected)) + Math.abs(Color.green(actual) - Color.green(expected))
                + Math.abs(Color.blue(actual) - Color.blue(expected));
        assertTrue(String.format("(%d,%d) is %08x, not %08x", point[0], point[1], actual, expected), off < 60);
    }

    /**
     * Adds a heart-rate sensor and grants BODY_SENSORS, which the face needs before it registers.
     * Callers may deny the permission afterwards, as heartRateListenerNeedsBodySensorsPermission
     * does.
     */
    private ShadowSensorManager heartRateSensor() {
        ShadowSensorManager sensors = shadowOf((SensorManager) application.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_HEART_RATE));
        shadowOf(application).grantPermissions(Manifest.permission.BODY_SENSORS);
        return sensors;
    }

    /**
     * idle runs only what is due now without moving the clock, while idleFor advances the clock
     * and fires timers due within that span.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void startUsesSavedSettingsRequestsPermissionAndLaysOutReadouts() throws Exception {
        preferences.edit().putInt("INDEX_BACKGROUND", 5).putBoolean("MARKER_24HOUR_MODE", false).commit();
        start();

        assertPixel(background(R.drawable.back_5), CORNER);
        // No idle() has run, so start() itself applies the saved 12-hour mode and fills the
        // readouts.
        assertEquals("3:00", text("TAG_VALUE_TIME"));
        assertEquals("PM", text("TAG_VALUE_AMPM"));
        // BODY_SENSORS was never granted here, so the face has already started
        // RequestPermissionActivity.
        Intent request = shadowOf(application).getNextStartedActivity();
        assertEquals(RequestPermissionActivity.class.getName(), request.getComponent().getClassName());
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context
        // such as a service.
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The trailing ";" is the format RequestPermissionActivity splits on.
        assertEquals("android.permission.BODY_SENSORS;", request.getStringExtra("KEY_PERMISSIONS"));
        RelativeLayout.LayoutParams heartRate = (RelativeLayout.LayoutParams) readout("TAG_VALUE_HEART_RATE").getLayoutParams();
        assertEquals(221, heartRate.leftMargin);
        assertEquals(203, heartRate.topMargin);
        assertEquals(142, heartRate.width);
    }

    @Test
    public void interactiveFrameDrawsArtReadoutsAndHandsAtTheClocksTime() throws Exception {
        start();
        // One looper pass lets the face's timer draw a frame with live readouts.
        idle();

        assertPixel(background(R.drawable.back_0), CORNER);
        assertPixel(Color.rgb(200, 200, 200), new int[] {9, 227});
        assertPixel(Color.rgb(140, 140, 140), new int[] {42, 227});
        assertPixel(Color.rgb(230, 230, 230), new int[] {227, 25});
        assertPixel(HOUR, AT_3);
        assertPixel(MINUTE, AT_12);
        assertPixel(SECOND, AT_6);
        // With no saved setting the face starts in 24-hour mode.
        assertEquals("15:00", text("TAG_VALUE_TIME"));
        assertEquals("24H", text("TAG_VALUE_AMPM"));
        assertEquals("DEC", text("TAG_VALUE_MONTH"));
        assertEquals("TUE 15", text("TAG_VALUE_DATE"));
        // No battery data has arrived yet, so 100 is the starting text. No heart-rate sensor
        // exists in this test, so that readout shows --.
        assertEquals("100", text("TAG_VALUE_BATTERY"));
        assertEquals("--", text("TAG_VALUE_HEART_RATE"));
        TextView time = readout("TAG_VALUE_TIME");
        assertEquals(ResourcesCompat.getFont(application, R.font.round_pro), time.getTypeface());
        // The 26 px of the 320 px design scaled to this screen: 26 * 454 / 320 = 36.8875 px.
        assertEquals(26 * 454 / 320f, time.getTextSize(), 0.01f);
        // The time is drawn in white, centred in its readout from y 272 to 343.
        int white = 0;
        for (int x = 150; x < 300; x++) {
            for (int y = 272; y < 343; y++) {
                // Only exact white counts, so anti-aliased edges add nothing. More than 100 of the
                // 150 x 71 = 10650 pixels shows that text was drawn.
                white += screen.bitmap.getPixel(x, y) == Color.WHITE ? 1 : 0;
            }
        }
        assertTrue(white > 100);
    }

    @Test
    public void tapOnTheTimeSwitches24HourModeAndKeepsIt() throws Exception {
        start();
        // The tap flips the default true to false, saves it and rewrites the readouts at once,
        // with no idle().
        tap(TIME);
        assertFalse(preferences.getBoolean("MARKER_24HOUR_MODE", true));
        assertEquals("3:00", text("TAG_VALUE_TIME"));
        assertEquals("PM", text("TAG_VALUE_AMPM"));

        // A new engine reads the saved false back, shown by PM before any tap.
        start();
        assertEquals("PM", text("TAG_VALUE_AMPM"));
        tap(TIME);
        assertTrue(preferences.getBoolean("MARKER_24HOUR_MODE", false));
        assertEquals("15:00", text("TAG_VALUE_TIME"));
        assertEquals("24H", text("TAG_VALUE_AMPM"));
    }

    @Test
    public void tapWithoutActionShowsTheNextBackgroundWrapsAndKeepsIt() {
        preferences.edit().putInt("INDEX_BACKGROUND", 11).commit();
        start();
        // EMPTY lies on no readout, so the tap steps the background from 11 to 12 and saves it.
        tap(EMPTY);
        assertEquals(12, preferences.getInt("INDEX_BACKGROUND", -1));
        assertPixel(background(R.drawable.back_12), CORNER);

        start();
        assertPixel(background(R.drawable.back_12), CORNER);
        // A readout with no action of its own, the battery, changes the background too.
        tap(new int[] {100, 220});
        // 12 is the last background index, so one more step wraps to 0.
        assertEquals(0, preferences.getInt("INDEX_BACKGROUND", -1));
        assertPixel(background(R.drawable.back_0), CORNER);
    }

    @Test
    public void tapOnTheGuideAreaShowsTheGuideAndAnyTapHidesIt() {
        start();
        tap(GUIDE_AREA);
        assertPixel(GUIDE, GUIDE_SPOT);

        tap(EMPTY);
        assertPixel(background(R.drawable.back_0), GUIDE_SPOT);
        // -1 is getInt's default here, so the key was never written: the tap that hid the guide
        // did not also step the background.
        assertEquals(-1, preferences.getInt("INDEX_BACKGROUND", -1));
    }

    @Test
    public void ambientDrawsHourAndMinuteOnBlackAndStopsTimerAndSensor() {
        ShadowSensorManager sensors = heartRateSensor();
        start();
        idle();
        // The engine itself is what registers with the sensor manager.
        SensorEventListener listener = (SensorEventListener) engine;
        assertTrue(sensors.hasListener(listener));

        engine.onAmbientModeChanged(true);
        // An empty Bundle sets neither PROPERTY_LOW_BIT_AMBIENT nor PROPERTY_BURN_IN_PROTECTION.
        engine.onPropertiesChanged(new Bundle());
        engine.onTimeTick();
        assertPixel(Color.BLACK, CORNER);
        assertPixel(HOUR, AT_3);
        assertPixel(MINUTE, AT_12);
        // AT_6 stays black, so no second hand is drawn in ambient.
        assertPixel(Color.BLACK, AT_6);
        assertFalse(sensors.hasListener(listener));
        int frames = screen.frames;
        // Three seconds pass with no new frame, so the per-second timer is stopped in ambient and
        // only onTimeTick draws.
        idleFor(3000);
        assertEquals(frames, screen.frames);

        engine.onAmbientModeChanged(false);
        idle();
        assertPixel(background(R.drawable.back_0), CORNER);
        assertTrue(sensors.hasListener(listener));
        idleFor(1000);
        // The switch back plus one second add exactly two frames, so only one timer chain
        // restarts.
        assertEquals(frames + 2, screen.frames);
    }

    @Test
    public void tickRedrawsOnEachWholeSecondInOneChainOnlyWhileVisible() {
        // The extra .400 puts the clock 600 ms before the next whole second, 15:00:31.
        SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-15T15:00:30.400Z").toEpochMilli());
        start();
        // This is the second visible call after the one in start(), and it must not start another
        // timer chain.
        engine.onVisibilityChanged(true);
        idle();
        int frames = screen.frames;
        // At 30.999 nothing is drawn yet; one more ms reaches 31.000 and draws one frame.
        idleFor(599);
        assertEquals(frames, screen.frames);
        idleFor(1);
        assertEquals(frames + 1, screen.frames);
        idleFor(3000);
        // Three more whole seconds, 32 to 34, bring the total to frames + 4; a doubled chain would
        // give more.
        assertEquals(frames + 4, screen.frames);

        engine.onVisibilityChanged(false);
        idleFor(3000);
        assertEquals(frames + 4, screen.frames);
    }

    @Test
    public void heartRateListenerRegistersOnceShowsTruncatedReadingAndGoesAtDestroy() throws Exception {
        ShadowSensorManager sensors = heartRateSensor();
        start();
        idleFor(3000);
        // Three seconds of ticks still leave one listener, so registration happens once, not on
        // every tick.
        assertEquals(1, sensors.getListeners().size());

        Sensor sensor = ((SensorManager) application.getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_HEART_RATE);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {72.6f}).build());
        // 72.6 shows as 72, so the reading is truncated, not rounded to 73.
        assertEquals("72", text("TAG_VALUE_HEART_RATE"));

        engine.onDestroy();
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void heartRateListenerNeedsBodySensorsPermission() {
        ShadowSensorManager sensors = heartRateSensor();
        // This denies the permission heartRateSensor granted, so the sensor exists but the face
        // must not listen.
        shadowOf(application).denyPermissions(Manifest.permission.BODY_SENSORS);
        start();
        idleFor(3000);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void batteryShowsShortTextWithoutItsLastCharacterAndOtherDataOnlyRedraws() throws Exception {
        start();
        // Id 0 carries the battery. Dropping the last character of "85%" gives 85, as "100%" would
        // give 100.
        engine.onComplicationDataUpdate(0, new ComplicationData(new ComplicationText("85%")));
        assertEquals("85", text("TAG_VALUE_BATTERY"));

        int frames = screen.frames;
        // Any other id leaves the battery text alone and costs exactly one redraw.
        engine.onComplicationDataUpdate(1, new ComplicationData(new ComplicationText("50%")));
        assertEquals("85", text("TAG_VALUE_BATTERY"));
        assertEquals(frames + 1, screen.frames);
    }

    @Test
    public void permissionActivityAsksForEachListedPermissionAndFinishesWhenAnswered() {
        start();
        Intent request = shadowOf(application).getNextStartedActivity();
        // The activity is built from the very intent the engine started, so the extra is checked
        // end to end.
        RequestPermissionActivity activity = Robolectric.buildActivity(RequestPermissionActivity.class, request).setup().get();

        assertArrayEquals(new String[] {Manifest.permission.BODY_SENSORS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(activity.isFinishing());
        // Request code 0 is the activity's REQUEST_PERMISSIONS; the answer alone finishes it.
        activity.onRequestPermissionsResult(0, new String[] {Manifest.permission.BODY_SENSORS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeZoneChangeMovesReadoutsAndHandsOnlyWhileVisible() throws Exception {
        start();
        // Dhaka is UTC+6, so 15:00 UTC reads 21:00. The hour hand then points to 9, at (142, 227),
        // 85 px left of centre.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Dhaka"));
        application.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // idle() delivers the broadcast to the face's receiver.
        idle();
        assertEquals("21:00", text("TAG_VALUE_TIME"));
        assertPixel(HOUR, new int[] {142, 227});

        engine.onVisibilityChanged(false);
        int frames = screen.frames;
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        application.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        idle();
        // While hidden, the face draws no frame on a zone change.
        assertEquals(frames, screen.frames);
    }

    @Test
    public void muteRedrawsOnlyWhenTheMuteStateChanges() {
        start();
        int frames = screen.frames;
        // Two NONE calls draw once, because only a change of mute state redraws.
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        engine.onInterruptionFilterChanged(WatchFaceService.INTERRUPTION_FILTER_NONE);
        assertEquals(frames + 1, screen.frames);
        // 1 is NotificationManager's INTERRUPTION_FILTER_ALL, which unmutes and so redraws.
        engine.onInterruptionFilterChanged(1);
        assertEquals(frames + 2, screen.frames);
    }
}
