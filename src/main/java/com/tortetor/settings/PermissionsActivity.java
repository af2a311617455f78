/*
 * Labels the camera, microphone and location buttons with each permission's localized name and
 * whether it is granted. It re-reads all three states on every resume and after every permission
 * answer. The request methods take a View and ask the system for one permission, or for the
 * location pair, all under one request code.
 */
package com.tortetor.settings;

import app.resources.ids.ColorRes;
import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.tortetor.utils.LocationFetcher;
import com.tortetor.utils.PermissionUtils;
import com.tortetor.utils.TorteTor;

/**
 * Asks for the permissions the app checks: the camera and microphone (recording) and the
 * location (places near you). Each button shows whether its permission is granted and asks for it
 * when it is not; one that was refused for good can be changed in the app's system settings.
 */
public class PermissionsActivity extends Activity {
    /**
     * Shared by all three requests; the result handler never checks it.
     */
    static final int REQUEST_CODE = 9223;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityPermissions);
        getWindow().setNavigationBarColor(getColor(ColorRes.navigationBar));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running on each resume also picks up changes made in the app's system settings, since
        // returning from them resumes this screen.
        updateButtons();
    }

    void updateButtons() {
        showState(ViewIds.cameraPermissionButton, "CameraPermission", PermissionUtils.hasCameraPermission(this));
        showState(ViewIds.microphonePermissionButton, "MicrophonePermission", PermissionUtils.hasMicPermission(this));
        showState(ViewIds.locationPermissionButton, "LocationPermission", LocationFetcher.hasLocationPermission(this));
    }

    private void showState(int buttonId, String nameKey, boolean granted) {
        Button button = findViewById(buttonId);
        button.setText(TorteTor.getLocalizedString(this, nameKey) + ": "
                + TorteTor.getLocalizedString(this, granted ? "PermissionGranted" : "PermissionNotGranted"));
        // Granted buttons are disabled, so a request only starts for a permission not yet held.
        button.setEnabled(!granted);
    }

    public void requestCamera(View view) {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.CAMERA }, REQUEST_CODE);
    }

    public void requestMicrophone(View view) {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_CODE);
    }

    public void requestLocation(View view) {
        // Fine and coarse location are asked for together in a single request.
        ActivityCompat.requestPermissions(this, new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION }, REQUEST_CODE);
    }

    public void openSettings(View view) {
        PermissionUtils.openAppSettings(this);
    }

    public void close(View view) {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any answer, whatever its code or outcome, refreshes all three buttons.
        updateButtons();
    }
}
