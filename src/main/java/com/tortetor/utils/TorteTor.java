package com.tortetor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import support.AppKeys;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The app's Application class and its shared helper. Members are added as their callers come in.
 */
public class TorteTor extends Application {
    /** The English texts, by key, read once from assets/localization/en.json. */
    private static JSONObject localizedStrings;

    private static TorteTor instance;

    /** This app among its sibling apps ("original", "sls", "vox", "seer"). */
    public static final String appVariant = "vox";

    /** The app's own settings. */
    static final String PREFS = "prefs";
    /** Settings that the sibling apps share (inbox count, lock state). */
    static final String ALL_APPS_PREFS = "allApps";

    public static TorteTor getInstance() {
        return instance;
    }

    public static TorteTor getApplicationInstance() {
        return instance;
    }

    private static SharedPreferences prefs() {
        return instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SharedPreferences allAppsPrefs() {
        return instance.getSharedPreferences(ALL_APPS_PREFS, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void saveString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return prefs().getBoolean(key, defaultValue);
    }

    public static void saveBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    /** getBoolean through the given context, for callers that may run before onCreate. */
    public static boolean getBooleanIn(String key, boolean defaultValue, Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void saveBooleanIn(String key, boolean value, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    public static int getIntPref(String key, int defaultValue) {
        return prefs().getInt(key, defaultValue);
    }

    public static void saveInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLongPref(String key, long defaultValue) {
        return prefs().getLong(key, defaultValue);
    }


    public static float getFloat(String key, float defaultValue) {
        return prefs().getFloat(key, defaultValue);
    }

    public static void saveFloat(String key, float value) {
        prefs().edit().putFloat(key, value).apply();
    }

    public static int getIntForAllApps(String key, int defaultValue) {
        return allAppsPrefs().getInt(key, defaultValue);
    }

    public static void setIntForAllApps(String key, int value) {
        allAppsPrefs().edit().putInt(key, value).apply();
    }

    public static boolean getSharedBoolean(String key, boolean defaultValue) {
        return allAppsPrefs().getBoolean(key, defaultValue);
    }

    public static void setBoolForAllApps(String key, boolean value) {
        allAppsPrefs().edit().putBoolean(key, value).apply();
    }

    public static void setLongForAllApps(String key, long value) {
        allAppsPrefs().edit().putLong(key, value).apply();
    }

    /** Today's date in UTC, yyyy-MM-dd. */
    public static String getUtcDate() {
        return utcFormat("yyyy-MM-dd").format(new Date());
    }

    /** Now in UTC, yyyy-MM-dd HH:mm:ss: sorts as a string in time order. */
    public static String getUtcTimestamp() {
        return utcFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static SimpleDateFormat utcFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * The text of a key in the current language; a key with no entry (callers also pass plain text)
     * comes back as itself.
     */
    public static synchronized String getLocalizedString(Context context, String key) {
        if (localizedStrings == null) {
            try (InputStream in = context.getAssets().open("localization/en.json")) {
                localizedStrings = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                return key;
            }
        }
        return localizedStrings.optString(key, key);
    }

    /** Shows a one-button alert with the localized text of key; callable from any thread. */
    public static void showAlert(Context context, String key) {
        showDialog(context, null, key, null, null);
    }

    /** A one-button dialog with a localized title and message. */
    public static void showMessageDialog(Context context, String titleKey, String messageKey) {
        showDialog(context, titleKey, messageKey, null, null);
    }

    /** A titled dialog whose OK runs onOk. */
    public static void showTitledDialog(Context context, String titleKey, String messageKey, Runnable onOk) {
        showDialog(context, titleKey, messageKey, onOk, null);
    }

    /** A dialog whose OK runs onConfirm, with a Cancel that does nothing. */
    public static void showConfirmDialog(Context context, String messageKey, Runnable onConfirm) {
        showDialog(context, null, messageKey, onConfirm, "Cancel");
    }

    private static void showDialog(Context context, String titleKey, String messageKey, Runnable onOk, String cancelKey) {
        Runnable show = () -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setMessage(getLocalizedString(context, messageKey))
                    .setPositiveButton(getLocalizedString(context, "OK"), onOk == null ? null : (dialog, which) -> onOk.run());
            if (titleKey != null) builder.setTitle(getLocalizedString(context, titleKey));
            if (cancelKey != null) builder.setNegativeButton(getLocalizedString(context, cancelKey), null);
            builder.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    // --- ui ---
    /** The codes of the languages the app has content for; the configured list until set. */
    private static String[] languages = AppKeys.languages;

    /** Ids of the locations starred for everyone. */
    public static String[] starredLocations = new String[0];

    /** The client credentials the app identifies itself with. */
    public static String clientId = "";
    public static String clientSecret = "";

    public static String[] getLanguages() {
        return languages;
    }

    public static void setLanguages(String[] languageCodes) {
        languages = languageCodes;
    }

    public static void setStarredLocations(String[] locationIds) {
        starredLocations = locationIds;
    }

    public static void setClientCredentials(String id, String secret) {
        clientId = id;
        clientSecret = secret;
    }

    /**
     * Called once the main screen is built: counts the launch under "appLaunches" (the main screen
     * shows a pending global message only from the second launch on).
     */
    public static void setupApp(Activity activity) {
        saveInt("appLaunches", getIntPref("appLaunches", 0) + 1);
    }

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens this app's sibling (VOX and SEER, the two apps under com.tortetor, open each other); when
     * it is not installed, the installer screen offers it.
     */
    public static void launchSiblingApp() {
        String sibling = appVariant.equals("seer") ? "com.tortetor.vox" : "com.tortetor.seer";
        Intent intent = instance.getPackageManager().getLaunchIntentForPackage(sibling);
        if (intent == null) {
            intent = new Intent(instance, AppInstallerActivity.class);
            intent.putExtra("app", sibling);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(intent);
    }

    /** This build's version code as text ("0" if the package cannot be read). */
    public static String getAppVersionCode() {
        try {
            PackageInfo info = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
            return String.valueOf(Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /** Records a user action in the log; the app sends no analytics anywhere. */
    public static void logAnalyticsEvent(String event, String title, String itemId, String detail) {
        Log.i("Analytics", event + " title=" + title + " item=" + itemId + " detail=" + detail);
    }

    /** Reports an unexpected exception: written to the log with its stack trace. */
    public static void sendErrorReport(Context context, Exception exception, String message) {
        Log.e("ErrorReport", message, exception);
    }
}
