/*
 * Static helpers that check and request the app's runtime permissions and open its system settings
 * page. The permissions covered are microphone, camera, notifications and, up to API 28, external
 * storage writes. The check methods read the current grant state through ContextCompat.
 * requestMissingPermissions asks only for what is not yet granted, in a single prompt.
 */
package com.tortetor.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionUtils {

    /**
     * On API 28 and below storage write access is also required; from API 29 only microphone and
     * camera count.
     */
    public static boolean hasAllRecordingPermissions(Activity ctx) {
        boolean accessGranted = true;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // pre-Android 10
            accessGranted = hasStoragePermission(ctx) && hasMicPermission(ctx) && hasCameraPermission(ctx);
        } else { // Android 10+
            accessGranted = hasMicPermission(ctx) && hasCameraPermission(ctx);
        }
        return accessGranted;
    }

    /**
     * Returns false when the system says a rationale should be shown for any listed permission,
     * which happens after an earlier denial that was not made permanent. It returns true in every
     * other case, including granted, never asked and permanently denied, so it is not a grant
     * check.
     */
    public static boolean hasCoreMediaPermissions(Activity ctx) {
        boolean granAccess = true;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) { // Pre-Android 10.0
            if (ActivityCompat.shouldShowRequestPermissionRationale(ctx, "android.permission.RECORD_AUDIO") || ActivityCompat.shouldShowRequestPermissionRationale(ctx, "android.permission.CAMERA") || ActivityCompat.shouldShowRequestPermissionRationale(ctx, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                granAccess = false;
            }
        } else { // 10.0 +
            if (ActivityCompat.shouldShowRequestPermissionRationale(ctx, "android.permission.RECORD_AUDIO") || ActivityCompat.shouldShowRequestPermissionRationale(ctx, "android.permission.CAMERA")) {
                granAccess = false;
            }
        }
        return granAccess;
    }

    /**
     * Collects the permissions not yet granted and requests them in one system prompt; when
     * nothing is missing, no prompt is shown. Results arrive in the activity's
     * onRequestPermissionsResult with request code 9222.
     */
    public static void requestMissingPermissions(Activity ctx) {
        List<String> permissionList = new ArrayList();
        if(ContextCompat.checkSelfPermission(ctx, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            permissionList.add("android.permission.RECORD_AUDIO");
        }
        if(ContextCompat.checkSelfPermission(ctx, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            permissionList.add("android.permission.CAMERA");
        }
        // Notification permission is a runtime permission only from API 33, so it is requested
        // only there; on older versions the left-hand check still runs but its result is ignored.
        if(ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13+
            permissionList.add("android.permission.POST_NOTIFICATIONS");
        }
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if(ContextCompat.checkSelfPermission(ctx, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                permissionList.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
        }
        if(permissionList.size() > 0) {
            String[] permissionNames = new String[permissionList.size()];
            permissionList.toArray(permissionNames);
            ActivityCompat.requestPermissions(ctx, permissionNames, 9222);
        }
    }

    private static boolean hasStoragePermission(Activity ctx) {
        return ContextCompat.checkSelfPermission(ctx, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasMicPermission(Activity ctx) {
        return ContextCompat.checkSelfPermission(ctx, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCameraPermission(Activity ctx) {
        return ContextCompat.checkSelfPermission(ctx, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 33 notifications need no runtime grant, so this reports true.
     */
    public static boolean hasNotificationPermission(Activity ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else {
            return ContextCompat.checkSelfPermission(ctx, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Opens the system app-details screen for this package, where the user can grant permissions
     * by hand.
     */
    public static void openAppSettings(Activity ctx) {
        Intent intent = new Intent();
        intent.setAction(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
        ctx.startActivity(intent);
    }
}
