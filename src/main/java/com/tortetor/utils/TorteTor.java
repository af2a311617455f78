package com.tortetor.utils;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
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

    // --- bill ---
    /** What the recorded subscriptions cover: nothing, this app's own plan, or the bundle of all the apps. */
    public enum SubscriptionStatus {
        NOT_SUBSCRIBED,
        SUBSCRIBED_APP,
        SUBSCRIBED_ALL
    }

    /** As of the last updateSubscriptionStatus. */
    public SubscriptionStatus subscriptionStatus = SubscriptionStatus.NOT_SUBSCRIBED;

    /** Whether a subscription covers this app, as of the last updateSubscriptionStatus. */
    public static boolean isSubscribed() {
        return instance != null && instance.subscriptionStatus != SubscriptionStatus.NOT_SUBSCRIBED;
    }

    /** The pro features come with any subscription that covers this app. */
    public static boolean isPro() {
        return isSubscribed();
    }

    /** Recomputes subscriptionStatus from the subscriptions that BillingManager recorded. */
    public void updateSubscriptionStatus() {
        if (com.tortetor.billing.BillingManager.hasActiveSubscription(true)) {
            subscriptionStatus = SubscriptionStatus.SUBSCRIBED_ALL;
        } else if (com.tortetor.billing.BillingManager.hasActiveSubscription(false)) {
            subscriptionStatus = SubscriptionStatus.SUBSCRIBED_APP;
        } else {
            subscriptionStatus = SubscriptionStatus.NOT_SUBSCRIBED;
        }
    }

    // --- rec ---

    /**
     * A new file in the recordings folder for the next recording, named by the app and the time
     * of the call, for example vox_20240131_142502.mp4. The file itself is made by the recorder.
     */
    public static String getNextRecordingPath(Context context) {
        String name = appVariant + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        return new File(recordingsFolder(context), name).getAbsolutePath();
    }

    /** How many recordings (.mp4 files) the recordings folder holds. */
    public static int getVideoCount(Context context) {
        File[] videos = recordingsFolder(context).listFiles((folder, name) -> name.endsWith(".mp4"));
        return videos == null ? 0 : videos.length;
    }

    /** The app's recordings folder, files/recordings, made on first use. */
    private static File recordingsFolder(Context context) {
        File folder = new File(context.getFilesDir(), "recordings");
        folder.mkdirs();
        return folder;
    }
}
