/*
 * Turns the semicolon-joined list from its starting intent into one runtime permission request,
 * then closes on the answer, whether granted or denied.
 */
package com.garlalio.od1;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

/**
 * The watch face service cannot ask for permissions itself, so it starts this activity. The extra
 * "KEY_PERMISSIONS" lists them, each followed by ";". The activity finishes once they are answered.
 */
public class RequestPermissionActivity extends Activity {
    private static final int REQUEST_PERMISSIONS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // split drops trailing empty strings, so "android.permission.BODY_SENSORS;" yields exactly
        // one entry.
        String[] permissions = getIntent().getStringExtra("KEY_PERMISSIONS").split(";");
        ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }
}
