/*
 * Draws an analog watch face from stacked full-face bitmaps, with hour, minute and second hand
 * bitmaps rotated about the centre and a detached RelativeLayout of text views drawn over them for
 * time, date, month, AM/PM, battery and heart rate. The engine loads fonts, saved preferences,
 * bitmaps, the battery complication and the views in onCreate. onSurfaceChanged then scales every
 * bitmap and view by one factor, and onDraw composes a frame each time the face is invalidated. A
 * handler re-posts one message per whole second while the face is visible and interactive. Taps
 * switch between 24-hour and 12-hour mode, show or hide a guide, or cycle the background, and the
 * choices are saved in SharedPreferences.
 */
package com.garlalio.od1;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.complications.ComplicationData;
import android.support.wearable.complications.SystemProviders;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MyWatchFace extends CanvasWatchFaceService {
    /**
     * Period of the interactive redraw loop; handleUpdateTimeMessage aligns each delay so that
     * ticks land on multiples of this value.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    /**
     * The what value that EngineHandler routes to handleUpdateTimeMessage; updateTimer and
     * onDestroy remove queued messages by this value.
     */
    private static final int MSG_UPDATE_TIME = 0;

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Holds the engine only through a WeakReference, so a queued message does not keep the engine
     * reachable; once the engine is collected, arriving messages are ignored.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<Engine> mWeakReference;

        public EngineHandler(Engine reference) {
            mWeakReference = new WeakReference<>(reference);
        }

        @Override
        public void handleMessage(Message msg) {
            Engine engine = mWeakReference.get();
            if (engine != null) {
                // Only MSG_UPDATE_TIME is acted on; any other what value is dropped without
                // effect.
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }
        }
    }

    /**
     * Implements SensorEventListener itself, so the heart-rate sensor delivers readings straight
     * to onSensorChanged on this engine.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements SensorEventListener {

        private final Handler mUpdateTimeHandler = new EngineHandler(this);
        private Calendar mCalendar;
        /**
         * Resets the calendar to the device's default zone and redraws; it is registered only
         * while the face is visible (see registerReceiver).
         */
        private final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };
        /**
         * Guards registerReceiver and unregisterReceiver so that each runs its platform call at
         * most once per visibility change.
         */
        private boolean mRegisteredTimeZoneReceiver = false;
        private boolean mMuteMode;
        private float mCenterX;
        private float mCenterY;
        private float sMinuteHandLength;
        private float sHourHandLength;
        private int mWatchHandColor;
        private int mWatchHandHighlightColor;
        private int mWatchHandShadowColor;
        private Paint mHourPaint;
        private Paint mMinutePaint;
        private Paint mSecondPaint;
        private Paint mTickAndCirclePaint;
        private Paint mBackgroundPaint;
        private Bitmap mBackgroundBitmap;
        private Bitmap mGrayBackgroundBitmap;
        private boolean mAmbient;
        private boolean mLowBitAmbient;
        private boolean mBurnInProtection;
        private float mSecondHandLength;

        /**
         * The TAG_ constants tag the views so onTapCommand can tell the time view and the guide
         * area apart; MARKER_24HOUR_MODE and INDEX_BACKGROUND are the SharedPreferences keys for
         * the saved settings.
         */
        private static final String TAG_VALUE_AMPM = "TAG_VALUE_AMPM";
        private static final String TAG_VALUE_DATE = "TAG_VALUE_DATE";
        private static final String TAG_VALUE_MONTH = "TAG_VALUE_MONTH";
        private static final String TAG_VALUE_TIME = "TAG_VALUE_TIME";
        private static final String TAG_VALUE_BATTERY = "TAG_VALUE_BATTERY";
        private static final String TAG_VALUE_HEART_RATE = "TAG_VALUE_HEART_RATE";
        private static final String TAG_SHORTCUT_GUIDE = "TAG_SHORTCUT_GUIDE";
        private static final String MARKER_24HOUR_MODE = "MARKER_24HOUR_MODE";
        private static final String INDEX_BACKGROUND = "INDEX_BACKGROUND";

        private Typeface fontRoundedMedium;

        private RelativeLayout informationLayout;

        private Bitmap hourBitmap;
        private Bitmap minuteBitmap;
        private Bitmap secondBitmap;
        private Bitmap mainBitmap;
        private Bitmap indexBitmap;
        private Bitmap ticksBitmap;
        private Bitmap backgroundBitmap;
        private Bitmap guideBitmap;
        /**
         * Background drawable ids cycled by taps; counterBackImages indexes into it and must stay
         * within 0..12 for these 13 entries.
         */
        private int [] arrayBackImages;
        private Date_Manager date_manager;
        SensorManager mSensorManager;
        Sensor mHeartRateSensor;
        private TextView textViewTime;
        private TextView textViewDate;
        private TextView textViewMonth;
        private TextView textViewAMPM;
        private TextView textViewBattery;
        private TextView textViewHeartRate;
        private TextView textViewShortcutGuide;
        /**
         * Surface width divided by mainBitmap's width, set in onSurfaceChanged; all bitmap sizes,
         * view sizes, margins and text sizes are multiplied by it.
         */
        private float scaleFactor;
        private SharedPreferences sharedPref;
        SharedPreferences.Editor editor;

        boolean isHeartRateSensorAvailable = false;
        private boolean isWatchGuideVisible = false;
        private boolean isHourin24Mode = true;
        /**
         * Acts as a flag: 0 means the heart-rate listener is not registered. registerBodySensors
         * sets it to 1 and unregisterBodySensors sets it back to 0, so calling register on every
         * frame adds the listener only once.
         */
        int hrRegistrationCounter = 0;
        /**
         * Restored from preferences in loadSharedPreferences before initializeBackground reads it
         * to pick the first background.
         */
        private int counterBackImages = 0;
        private static final float HOUR_STROKE_WIDTH = 5f;
        private static final float MINUTE_STROKE_WIDTH = 3f;
        private static final float SECOND_TICK_STROKE_WIDTH = 2f;
        private static final float CENTER_GAP_AND_CIRCLE_RADIUS = 4f;
        private static final int SHADOW_RADIUS = 6;

        private static final int COMPLICATION_ID_BATTERY = 0;
        /**
         * Passed to setActiveComplications; the battery slot is the only one.
         */
        private final int[] COMPLICATION_IDS = { COMPLICATION_ID_BATTERY };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Accepting tap events is what makes the system deliver TAP_TYPE_TAP to onTapCommand.
            setWatchFaceStyle(new WatchFaceStyle.Builder(MyWatchFace.this)
                    .setAcceptsTapEvents(true)
                    .build());
            mCalendar = Calendar.getInstance();
            // Every text view uses this typeface, so it must be loaded before initializeTextViews.
            fontRoundedMedium = ResourcesCompat.getFont(getApplicationContext(), R.font.round_pro);
            // The same preferences file is read by loadSharedPreferences and written by
            // onTapCommand and changeBackgroundImages.
            sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.app_id), Context.MODE_PRIVATE);

            // The permission activity is launched on every engine creation. Heart-rate
            // registration checks the permission again on its own, so the face draws whether or
            // not it is granted.
            requestPermissions(Manifest.permission.BODY_SENSORS + ";");
            // Order matters: preferences load before initializeBackground because the saved index
            // picks the background, and initializeLayout runs before initializeTextViews because
            // the views are added to informationLayout.
            initializeSensors();
            loadSharedPreferences();
            initializeBackground();
            initializeWatchHands();
            initializeComplications();
            initializeLayout();
            initializeTextViews();
        }

        /**
         * Starting an activity from the service's context, not from an activity, requires
         * FLAG_ACTIVITY_NEW_TASK. The permission list travels as one string extra under
         * "KEY_PERMISSIONS".
         */
        private void requestPermissions(String permissions){
            Intent request = new Intent(getBaseContext(), RequestPermissionActivity.class);
            request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            request.putExtra("KEY_PERMISSIONS",  permissions);
            startActivity(request);
        }

        /**
         * The availability flag becomes false only if getting the sensor service or the sensor
         * throws. registerBodySensors and unregisterBodySensors do nothing while it is false.
         */
        private void initializeSensors(){
            try {
                mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                mHeartRateSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_HEART_RATE);
                isHeartRateSensorAvailable = true;
            }
            catch (Exception ex) {
                isHeartRateSensorAvailable = false;
                Log.i("initializeSensors()", "ex: " + ex.getMessage());
            }
        }

        /**
         * Every bitmap is decoded at resource size and drawn at 0,0 covering the whole face.
         * onSurfaceChanged later replaces each one with a copy scaled to the screen.
         */
        private void initializeBackground() {
            arrayBackImages = new int[]{R.drawable.back_0,R.drawable.back_1,R.drawable.back_2,R.drawable.back_3,
                    R.drawable.back_4,R.drawable.back_5,R.drawable.back_6,R.drawable.back_7,R.drawable.back_8,
                    R.drawable.back_9,R.drawable.back_10,R.drawable.back_11,R.drawable.back_12};

            mBackgroundPaint = new Paint();
            // A saved index outside 0..12 would make this array access throw, so any value written
            // under INDEX_BACKGROUND must stay in range.
            backgroundBitmap = BitmapFactory.decodeResource(getResources(), arrayBackImages[counterBackImages]);
            mainBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.main);
            indexBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.index);
            ticksBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ticks);
            guideBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.guide);
        }

        /**
         * The hands are drawn at 0,0 and only rotated about the face centre, so each hand image
         * must be laid out as a full face with the hand pointing to 12 at zero rotation.
         */
        private void initializeWatchHands() {
            hourBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hour_hand);
            minuteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.minute_hand);
            secondBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.second_hand);
        }

        /**
         * Asks the system battery provider for SHORT_TEXT data in slot 0; updates arrive in
         * onComplicationDataUpdate.
         */
        private void initializeComplications() {
            setDefaultSystemComplicationProvider(COMPLICATION_ID_BATTERY, SystemProviders.WATCH_BATTERY, ComplicationData.TYPE_SHORT_TEXT);
            setActiveComplications(COMPLICATION_IDS);
        }

        /**
         * The layout is never attached to a window; drawInformationLayout measures, lays out and
         * draws it into the canvas by hand.
         */
        private void initializeLayout() {
            informationLayout = new RelativeLayout(getApplicationContext());
            informationLayout.setKeepScreenOn(true);
        }

        /**
         * Defaults are background index 0 and 24-hour mode when nothing has been saved.
         */
        private void loadSharedPreferences(){
            counterBackImages = sharedPref.getInt(INDEX_BACKGROUND,0);
            isHourin24Mode = sharedPref.getBoolean(MARKER_24HOUR_MODE,true);
        }

        /**
         * Sizes, margins and text sizes here use unscaled pixel coordinates that
         * generateScaledViews later multiplies by scaleFactor. Each view's id (0 to 6) equals its
         * child index, which generateScaledViews relies on because it looks up view i with
         * findViewById(i).
         */
        private void initializeTextViews(){
            textViewBattery = new TextView(getApplicationContext());
            textViewBattery.setId(COMPLICATION_ID_BATTERY);
            textViewBattery.setTag(TAG_VALUE_BATTERY);
            textViewBattery.setTextColor(Color.WHITE);
            textViewBattery.setBackgroundColor(Color.TRANSPARENT);
            textViewBattery.setAlpha(1f);
            textViewBattery.setTypeface(fontRoundedMedium);
            // Placeholder until the first battery complication update replaces it.
            textViewBattery.setText(String.valueOf(100));
            textViewBattery.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
            textViewBattery.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            RelativeLayout.LayoutParams batteryParams = new RelativeLayout.LayoutParams(100,30);
            batteryParams.leftMargin = 56;
            batteryParams.topMargin = 143;
            textViewBattery.setLayoutParams(batteryParams);
            // Added at index 0, matching its id, which keeps ids and child indices aligned.
            informationLayout.addView(textViewBattery, COMPLICATION_ID_BATTERY);

            textViewHeartRate = new TextView(getApplicationContext());
            int heart_rate_layout_id = 1;
            textViewHeartRate.setId(heart_rate_layout_id);
            textViewHeartRate.setTag(TAG_VALUE_HEART_RATE);
            textViewHeartRate.setTextColor(Color.WHITE);
            textViewHeartRate.setBackgroundColor(Color.TRANSPARENT);
            textViewHeartRate.setAlpha(1f);
            textViewHeartRate.setTypeface(fontRoundedMedium);
            // Shown until the first heart-rate reading arrives in onSensorChanged.
            textViewHeartRate.setText("--");
            textViewHeartRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
            textViewHeartRate.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            RelativeLayout.LayoutParams heartRateParams = new RelativeLayout.LayoutParams(100,30);
            heartRateParams.leftMargin = 156;
            heartRateParams.topMargin = 143;
            textViewHeartRate.setLayoutParams(heartRateParams);
            informationLayout.addView(textViewHeartRate, heart_rate_layout_id);

            textViewMonth = new TextView(getApplicationContext());
            int month_layout_id = 2;
            textViewMonth.setId(month_layout_id);
            textViewMonth.setTag(TAG_VALUE_MONTH);
            textViewMonth.setTextColor(Color.WHITE);
            textViewMonth.setBackgroundColor(Color.TRANSPARENT);
            textViewMonth.setAlpha(1f);
            textViewMonth.setTypeface(fontRoundedMedium);
            // The month, date and time placeholders are overwritten by loadTextViews on the first
            // interactive frame.
            textViewMonth.setText("WED");
            textViewMonth.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
            textViewMonth.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            RelativeLayout.LayoutParams monthParams = new RelativeLayout.LayoutParams(320,30);
            monthParams.leftMargin = 0;
            monthParams.topMargin = 70;
            textViewMonth.setLayoutParams(monthParams);
            informationLayout.addView(textViewMonth, month_layout_id);

            textViewDate= new TextView(getApplicationContext());
            int date_layout_id = 3;
            textViewDate.setId(date_layout_id);
            textViewDate.setTag(TAG_VALUE_DATE);
            textViewDate.setTextColor(Color.WHITE);
            textViewDate.setBackgroundColor(Color.TRANSPARENT);
            textViewDate.setAlpha(1f);
            textViewDate.setTypeface(fontRoundedMedium);
            textViewDate.setText("WED");
            textViewDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
            textViewDate.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            RelativeLayout.LayoutParams dateParams= new RelativeLayout.LayoutParams(320,30);
            dateParams.leftMargin = 0;
            dateParams.topMargin = 90;
            textViewDate.setLayoutParams(dateParams);
            informationLayout.addView(textViewDate, date_layout_id);

            textViewTime= new TextView(getApplicationContext());
            int time_layout_id = 4;
            textViewTime.setId(time_layout_id);
            textViewTime.setTag(TAG_VALUE_TIME);
            textViewTime.setTextColor(Color.WHITE);
            textViewTime.setBackgroundColor(Color.TRANSPARENT);
            textViewTime.setAlpha(1f);
            textViewTime.setTypeface(fontRoundedMedium);
            textViewTime.setText("WED");
            textViewTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, 26);
            textViewTime.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            RelativeLayout.LayoutParams timeParams= new RelativeLayout.LayoutParams(320,50);
            timeParams.leftMargin = 0;
            timeParams.topMargin = 192;
            textViewTime.setLayoutParams(timeParams);
            informationLayout.addView(textViewTime, time_layout_id);

            textViewAMPM= new TextView(getApplicationContext());
            int ampm_layout_id = 5;
            textViewAMPM.setId(ampm_layout_id);
            textViewAMPM.setTag(TAG_VALUE_AMPM);
            textViewAMPM.setTextColor(Color.WHITE);
            textViewAMPM.setBackgroundColor(Color.TRANSPARENT);
            textViewAMPM.setAlpha(1f);
            textViewAMPM.setTypeface(fontRoundedMedium);
            textViewAMPM.setText("24H");
            textViewAMPM.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18);
            textViewAMPM.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            RelativeLayout.LayoutParams ampmParams= new RelativeLayout.LayoutParams(320,30);
            ampmParams.leftMargin = 0;
            ampmParams.topMargin = 224;
            textViewAMPM.setLayoutParams(ampmParams);
            informationLayout.addView(textViewAMPM, ampm_layout_id);

            // Has no text; it is only a 70 by 50 tap target, which onTapCommand recognises by
            // TAG_SHORTCUT_GUIDE to show the guide bitmap.
            textViewShortcutGuide = new TextView(getApplicationContext());
            int shortcut_layout_id = 6;
            textViewShortcutGuide.setId(shortcut_layout_id);
            textViewShortcutGuide.setTag(TAG_SHORTCUT_GUIDE);
            textViewShortcutGuide.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams guideParams = new RelativeLayout.LayoutParams(70,50);
            guideParams.leftMargin = 127;
            guideParams.topMargin = 254;
            textViewShortcutGuide.setLayoutParams(guideParams);
            informationLayout.addView(textViewShortcutGuide, shortcut_layout_id);
        }

        @Override
        public void onDestroy() {
            // Pending ticks and the heart-rate listener are removed before the engine is torn
            // down, so none fire afterwards.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            unregisterBodySensors();
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // These flags are read in onSurfaceChanged, where they decide whether the gray bitmap
            // is built.
            mLowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            mBurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            // The system calls onTimeTick about once a minute in ambient mode, which is where the
            // ambient hands are redrawn.
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            mAmbient = inAmbientMode;
            // updateTimer stops the one-second loop on entering ambient mode and restarts it on
            // leaving.
            updateTimer();
        }

        @Override
        public void onInterruptionFilterChanged(int interruptionFilter) {
            super.onInterruptionFilterChanged(interruptionFilter);
            boolean inMuteMode = (interruptionFilter == WatchFaceService.INTERRUPTION_FILTER_NONE);

            // Redraws only when the mute state actually flips, not on every filter callback.
            if (mMuteMode != inMuteMode) {
                mMuteMode = inMuteMode;
                invalidate();
            }
        }

        @Override
        public void onSurfaceChanged(
                SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);

            // Example: a 454-pixel-wide surface and a 320-pixel-wide main bitmap give scaleFactor
            // 454 / 320 ≈ 1.419.
            scaleFactor = (float) width / (float) mainBitmap.getWidth();

            mCenterX = width / 2f;
            mCenterY = height / 2f;

            // Each field is replaced by its scaled copy, so later draws at 0,0 line up with the
            // surface. changeBackgroundImages scales new backgrounds with the same factor.
            backgroundBitmap = generateScaledBitmap(backgroundBitmap);
            mainBitmap = generateScaledBitmap(mainBitmap);
            indexBitmap = generateScaledBitmap(indexBitmap);
            ticksBitmap = generateScaledBitmap(ticksBitmap);
            hourBitmap = generateScaledBitmap(hourBitmap);
            minuteBitmap = generateScaledBitmap(minuteBitmap);
            secondBitmap = generateScaledBitmap(secondBitmap);
            guideBitmap = generateScaledBitmap(guideBitmap);
            // The views must be scaled here as well, because onTapCommand compares raw tap pixels
            // with their margins and sizes.
            generateScaledViews(informationLayout);

            // The gray copy is built only when neither low-bit ambient nor burn-in protection is
            // reported.
            if (!mBurnInProtection && !mLowBitAmbient) {
                initGrayBackgroundBitmap();
            }
        }

        /**
         * The int casts truncate, so a 100-pixel side at factor 1.419 becomes 141, not 142.
         * Filtering is on for smoother scaling.
         */
        private Bitmap generateScaledBitmap(Bitmap bm){
            return Bitmap.createScaledBitmap(bm,
                    (int) (bm.getWidth() * scaleFactor),
                    (int) (bm.getHeight() * scaleFactor), true);
        }

        /**
         * For each i, fetches the view whose id is i, so ids 0 to n-1 must all exist or
         * getLayoutParams is called on null. New params are rounded, so a margin of 143 at factor
         * 1.419 becomes 203. Removing the view and adding it back at the same index keeps child
         * order, and therefore the id-to-index match, unchanged.
         */
        private void generateScaledViews(RelativeLayout layout){
            for (int i = 0; i < layout.getChildCount(); i++) {
                View view = layout.findViewById(i);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                RelativeLayout.LayoutParams scaledParams = new RelativeLayout.LayoutParams(Math.round(layoutParams.width * scaleFactor), Math.round(layoutParams.height * scaleFactor));
                scaledParams.leftMargin = Math.round((layoutParams.leftMargin * scaleFactor));
                scaledParams.topMargin = Math.round((layoutParams.topMargin * scaleFactor));
                layout.findViewById(i).setLayoutParams(scaledParams);

                if(view instanceof TextView) {
                    TextView textView = (TextView) view;
                    // getTextSize returns pixels, so a 26-pixel text at factor 1.419 becomes about
                    // 36.9 pixels.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * scaleFactor);
                }

                layout.removeViewAt(i);
                layout.addView(view,i);
            }
        }

        /**
         * Builds a desaturated copy of the scaled main bitmap at the same size.
         */
        private void initGrayBackgroundBitmap() {
            mGrayBackgroundBitmap = Bitmap.createBitmap(
                    mainBitmap.getWidth(),
                    mainBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(mGrayBackgroundBitmap);
            Paint grayPaint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();

            // Saturation 0 maps every colour to its gray level while keeping alpha.
            colorMatrix.setSaturation(0);

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            grayPaint.setColorFilter(filter);
            canvas.drawBitmap(mainBitmap, 0, 0, grayPaint);
        }

        /**
         * Only plain taps change state. While the guide is shown, any tap hides it. Otherwise each
         * child's rectangle is tested in scaled pixels: a tagged time view toggles the hour mode,
         * a tagged guide area shows the guide, and a tap that hits no tagged view cycles the
         * background. Example at factor 1: a tap at (60,150) falls inside the untagged battery
         * view, so the scan continues, finds no tagged view, and the background advances.
         */
        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            switch (tapType){
                case TAP_TYPE_TAP:
                    boolean hasClicked = false;
                    if(!isWatchGuideVisible) {
                        for (int i = 0; i < informationLayout.getChildCount(); i++) {
                            View view = informationLayout.getChildAt(i);
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                            // Both edges are inclusive, so a point on a shared border matches both
                            // neighbouring views, and the first tagged one in child order wins.
                            if (x >= layoutParams.leftMargin && x <= (layoutParams.leftMargin + layoutParams.width)
                                    && y >= layoutParams.topMargin && y <= (layoutParams.topMargin + layoutParams.height)) {
                                if (view.getTag() != null && view.getTag().toString().equals(TAG_VALUE_TIME)) {
                                    isHourin24Mode = !isHourin24Mode;
                                    editor = sharedPref.edit();
                                    editor.putBoolean(MARKER_24HOUR_MODE, isHourin24Mode);
                                    // commit writes synchronously, so the new mode is stored
                                    // before the redraw.
                                    editor.commit();
                                } else if (view.getTag() != null && view.getTag().toString().equals(TAG_SHORTCUT_GUIDE)) {
                                    isWatchGuideVisible = true;
                                } else {
                                    // An untagged hit does not end the scan; a later overlapping
                                    // tagged view can still claim the tap.
                                    continue;
                                }
                                hasClicked = true;
                                break;
                            }
                        }
                        if(!hasClicked){
                            changeBackgroundImages();
                        }
                    }else{
                        isWatchGuideVisible = false;
                    }
            }
            // Every tap, whatever its type, triggers a redraw so that toggles and background
            // changes show at once.
            invalidate();
        }

        /**
         * Wraps from the last index (12) back to 0 and otherwise adds one. It uses the current
         * scaleFactor, so it relies on onSurfaceChanged having run first. The new index is saved
         * immediately.
         */
        private void changeBackgroundImages(){
            if(counterBackImages==arrayBackImages.length-1)
                counterBackImages=0;
            else
                counterBackImages++;

            backgroundBitmap = BitmapFactory.decodeResource(getResources(), arrayBackImages[counterBackImages]);
            backgroundBitmap = generateScaledBitmap(backgroundBitmap);
            editor = sharedPref.edit();
            editor.putInt(INDEX_BACKGROUND,counterBackImages);
            editor.commit();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // The calendar is set to the draw time, so the hands and texts reflect the moment of
            // this frame.
            long now = System.currentTimeMillis();
            mCalendar.setTimeInMillis(now);

            // In ambient mode only a black fill and the hour and minute hands are drawn, and the
            // heart-rate listener is removed.
            if (mAmbient && (mLowBitAmbient || mBurnInProtection)) {
                canvas.drawColor(Color.BLACK);
                drawWatchHands(canvas);
                unregisterBodySensors();
            } else if (mAmbient) {
                canvas.drawColor(Color.BLACK);
                drawWatchHands(canvas);
                unregisterBodySensors();
            } else {
                // Registration is attempted on every interactive frame; hrRegistrationCounter
                // keeps it to one actual registration.
                registerBodySensors();
                // Layers go back to front: background, main, index and ticks, then the text
                // layout, then the hands, and last the optional guide, which covers everything.
                canvas.drawBitmap(backgroundBitmap, 0, 0, mBackgroundPaint);
                canvas.drawBitmap(mainBitmap, 0, 0, mBackgroundPaint);
                canvas.drawBitmap(indexBitmap, 0, 0, mBackgroundPaint);
                canvas.drawBitmap(ticksBitmap, 0, 0, mBackgroundPaint);
                drawInformationLayout(canvas);
                loadTextViews();
                drawWatchHands(canvas);
                if(isWatchGuideVisible)
                    canvas.drawBitmap(guideBitmap, 0, 0, mBackgroundPaint);
            }
        }

        /**
         * Registers only when the sensor is available, the permission is granted and no
         * registration is outstanding.
         */
        private void registerBodySensors(){
            if(isHeartRateSensorAvailable) {
                if(checkPermission(Manifest.permission.BODY_SENSORS)){
                    if(hrRegistrationCounter == 0) {
                        hrRegistrationCounter++;
                        mSensorManager.registerListener(this, mHeartRateSensor, SensorManager.SENSOR_DELAY_NORMAL);
                    }
                }
            }
        }

        /**
         * Resetting the counter lets the next interactive frame register again. This runs on every
         * ambient frame and in onDestroy.
         */
        private void unregisterBodySensors(){
            if(isHeartRateSensorAvailable) {
                if(checkPermission(Manifest.permission.BODY_SENSORS)) {
                    hrRegistrationCounter = 0;
                    mSensorManager.unregisterListener(this, mHeartRateSensor);
                }
            }
        }

        /**
         * Returns true only for PERMISSION_GRANTED; any other result counts as denied.
         */
        private Boolean checkPermission(String permission){
            if (ActivityCompat.checkSelfPermission(getApplicationContext(), permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        }

        /**
         * Because the layout is detached, it is measured and laid out over the full canvas before
         * it is drawn on each interactive frame.
         */
        private void drawInformationLayout(Canvas canvas){
            informationLayout.measure(canvas.getWidth(), canvas.getHeight());
            informationLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
            informationLayout.draw(canvas);
        }

        /**
         * Example at 14:05: 24-hour mode shows "14:05" with "24H"; 12-hour mode shows "2:05" and
         * "PM", since Calendar.AM_PM is 0 for AM and 1 for PM. Any exception is logged, and the
         * updates after the failing call are skipped for that frame.
         */
        private void loadTextViews(){
            try{
                SimpleDateFormat currentTimeFormatter;
                if(isHourin24Mode){
                    currentTimeFormatter = new SimpleDateFormat("HH:mm");
                    textViewAMPM.setText("24H");
                }else{
                    currentTimeFormatter = new SimpleDateFormat("h:mm");
                    if(mCalendar.get(Calendar.AM_PM)==0)
                        textViewAMPM.setText("AM");
                    else
                        textViewAMPM.setText("PM");
                }
                textViewTime.setText(currentTimeFormatter.format(mCalendar.getTime()));
                // A new Date_Manager is built from the calendar's current time on each call; the
                // month is shown upper-cased, and the date as the upper-cased short day followed
                // by the day.
                date_manager = new Date_Manager(mCalendar.getTime());
                textViewMonth.setText(String.format("%s",date_manager.getShortMonth().toUpperCase()));
                textViewDate.setText(String.format("%s %s",date_manager.getShortDay().toUpperCase(), date_manager.getDay()));
            }catch (Exception e){
                Log.i("onDraw()", "Exception: " + e.getMessage());
            }
        }

        /**
         * Angles are in degrees clockwise from 12 about the face centre. The second hand moves 6
         * degrees per second, counting milliseconds, so 15.5 s gives 93 degrees. The minute hand
         * steps 6 degrees per whole minute. The hour hand uses HOUR (0 to 11) times 30 plus half a
         * degree per minute, so 3:30 gives 90 + 15 = 105 degrees. The second hand is omitted in
         * ambient mode.
         */
        private void drawWatchHands(Canvas canvas) {
            final float seconds =
                    (mCalendar.get(Calendar.SECOND) + mCalendar.get(Calendar.MILLISECOND) / 1000f);
            final float secondsRotation = seconds * 6f;

            final float minutesRotation = mCalendar.get(Calendar.MINUTE) * 6f;

            final float hourHandOffset = mCalendar.get(Calendar.MINUTE) / 2f;

            final float hoursRotation = (mCalendar.get(Calendar.HOUR) * 30) + hourHandOffset;

            Matrix hoursMatrix = new Matrix();
            hoursMatrix.setRotate(hoursRotation,mCenterX, mCenterY);
            canvas.drawBitmap(hourBitmap,hoursMatrix,null);

            Matrix minutesMatrix = new Matrix();
            minutesMatrix.setRotate(minutesRotation,mCenterX, mCenterY);
            canvas.drawBitmap(minuteBitmap,minutesMatrix,null);

            if (!mAmbient) {
                Matrix secondMatrix = new Matrix();
                secondMatrix.setRotate(secondsRotation,mCenterX, mCenterY);
                canvas.drawBitmap(secondBitmap,secondMatrix,null);
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            // Time-zone broadcasts are not received while the face is hidden, so the zone is
            // refreshed each time it becomes visible.
            if (visible) {
                registerReceiver();
                mCalendar.setTimeZone(TimeZone.getDefault());
                invalidate();
            } else {
                unregisterReceiver();
            }

            // Called after either branch so the one-second loop starts or stops to match the new
            // visibility.
            updateTimer();
        }

        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            MyWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            MyWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Clearing queued messages first, then sending one immediate message, means repeated calls
         * do not pile up duplicate loops.
         */
        private void updateTimer() {
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        private boolean shouldTimerBeRunning() {
            // The one-second loop runs only while the face is visible and not in ambient mode.
            return isVisible() && !mAmbient;
        }

        /**
         * Redraws, then schedules the next tick for the next whole second: at a clock reading
         * ending in 234 ms, the delay is 1000 - 234 = 766 ms. When the face is hidden or ambient,
         * no new tick is posted and the loop stops.
         */
        private void handleUpdateTimeMessage() {
            invalidate();
            if (shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                long delayMs = INTERACTIVE_UPDATE_RATE_MS
                        - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only the first value is used, truncated toward zero, so 72.8 is shown as "72". The
            // new text appears on the next interactive draw.
            String heartRate = "" + (int) event.values[0];
            textViewHeartRate.setText(heartRate);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }

        @Override
        public void onComplicationDataUpdate(int complicationId, ComplicationData complicationData) {
            // Acts only on short-text data for the battery slot; any update still triggers a
            // redraw.
            if (complicationData.getShortText() != null && complicationId == COMPLICATION_ID_BATTERY) {
                CharSequence batteryStatus = complicationData.getShortText().getText(getBaseContext(),System.currentTimeMillis());
                // Keeps every character except the last, so a four-character text keeps its first
                // three.
                String batteryString = batteryStatus.subSequence(0,batteryStatus.length()-1).toString();
                textViewBattery.setText(batteryString);
            }
            invalidate();
        }
    }
}
