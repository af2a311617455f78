package com.tortetor.utils;

import android.app.AlertDialog;
import android.app.Application;
import android.util.Log;
import android.os.Build;
import android.content.pm.PackageInfo;
import android.content.Intent;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.network.HttpRequest;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import support.AppKeys;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's Application class and its shared helper.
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
        // The default FirebaseApp, from the app's google_app_id and other Firebase resources.
        FirebaseApp.initializeApp(this);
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

    /**
     * Where the app's backend answers: a server on this machine (127.0.0.1 and a port). Tests and
     * the launcher set it to the backend they start.
     */
    public static String baseUrl = "http://127.0.0.1:8080";

    /** Goes into each request's "validation" hash, which the server recomputes to accept it. */
    public static final String validationSalt = "vox-request-check";

    /** The build label that error reports carry next to the version name. */
    public static final String buildVersion = "vox-android-1";

    /** Replies to GET requests (by path) and images, kept in memory for this run. */
    public final ImageCache imageCache = new ImageCache();

    /** The app's own files: the decrypted station list. */
    public final FileStorage storage = new FileStorage(this);

    /** Today's traffic: all of it, and the part on a metered (mobile) network. */
    private long dataUsageBytes;
    private long freeDataUsageBytes;
    /** The UTC day the two counters above belong to; null until they are loaded. */
    private String dataUsageDay;

    private static final ExecutorService imageExecutor = Executors.newCachedThreadPool();

    public static void getRequest(String function, JSONObject body, boolean useCache, Context context, HttpRequest.ResponseListener listener) {
        new HttpRequest(baseUrl, function, "GET", body, null, useCache, context, listener).execute();
    }

    public static void getRequest(String function, JSONObject body, boolean useCache, Context context, HttpRequest.ErrorListener listener) {
        new HttpRequest(baseUrl, function, "GET", body, null, useCache, context, listener).execute();
    }

    /** A POST of body as JSON, or as multipart with the files when there are any. */
    public static void postRequest(String function, JSONObject body, String[] files, Context context, HttpRequest.ResponseListener listener) {
        new HttpRequest(baseUrl, function, "POST", body, files, false, context, listener).execute();
    }

    /** A DELETE, with body as JSON when there is one. */
    public static void deleteRequest(String function, JSONObject body, Context context, HttpRequest.ResponseListener listener) {
        new HttpRequest(baseUrl, function, "DELETE", body, null, false, context, listener).execute();
    }

    /**
     * The logged-in account's id ("" when none). Not getUserId: Context already has an instance
     * getUserId(), which a static method may not hide.
     */
    public static String getAccountId() {
        return getString("userId", "");
    }

    public static String getSessionToken() {
        return getString("sessionToken", "");
    }

    /** A session is kept once a login or sign-up reply went through LoginActivity.sessionHandler. */
    public static boolean isLoggedIn() {
        return !getAccountId().isEmpty() && !getSessionToken().isEmpty();
    }

    /** Ends the session after the server refused it (HTTP 401). */
    public static void logoutWithError() {
        prefs().edit().remove("userId").remove("sessionToken").apply();
    }

    /**
     * This install's id, made once and kept in the settings. Not getDeviceId: Context already has
     * an instance getDeviceId() (API 34).
     */
    public static synchronized String getDeviceID() {
        String id = getString("deviceId", "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString("deviceId", id).commit();
        }
        return id;
    }

    /** The manifest's versionCode, as text. */
    public static String getAppVersionCode() {
        try {
            return String.valueOf(instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    /** Reads the whole stream as UTF-8 text and closes it. */
    public static String readStream(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Loads the day's counters (dataUsageBytes, freeDataUsageBytes) from the settings. A stored day
     * (dataUsageDate) before today's UTC date starts both again from zero.
     */
    public synchronized void loadDataUsage() {
        String today = getUtcDate();
        if (getString("dataUsageDate", "").compareTo(today) < 0) {
            prefs().edit().putLong("dataUsageBytes", 0L).putLong("freeDataUsageBytes", 0L).putString("dataUsageDate", today).apply();
        }
        dataUsageBytes = getLongPref("dataUsageBytes", 0L);
        freeDataUsageBytes = getLongPref("freeDataUsageBytes", 0L);
        dataUsageDay = today;
    }

    /**
     * Counts bytes that went over the network: always in freeDataUsageBytes (Wi-Fi included), and
     * in dataUsageBytes too while the network is metered.
     */
    public static void addDataUsage(long bytes) {
        synchronized (instance) {
            if (!getUtcDate().equals(instance.dataUsageDay)) {
                instance.loadDataUsage();
            }
            instance.freeDataUsageBytes += bytes;
            ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager.isActiveNetworkMetered()) {
                instance.dataUsageBytes += bytes;
            }
            prefs().edit().putLong("dataUsageBytes", instance.dataUsageBytes).putLong("freeDataUsageBytes", instance.freeDataUsageBytes).apply();
        }
    }

    public interface ImageLoadCallback {
        void onStart();
        void onSuccess(Bitmap bitmap);
        /** code: the HTTP status, or 0 when no image came (no connection, not an image). */
        void onError(int code);
    }

    /** Fetches an image from a full URL; the callbacks come on a worker thread. */
    public static void fetchBitmapAsync(String url, ImageLoadCallback callback) {
        imageExecutor.execute(() -> {
            callback.onStart();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(45000);
                conn.setReadTimeout(30000);
                int status = conn.getResponseCode();
                if (status < 200 || status > 299) {
                    callback.onError(status);
                    return;
                }
                byte[] data;
                try (InputStream in = conn.getInputStream()) {
                    data = in.readAllBytes();
                }
                addDataUsage(data.length);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    callback.onError(0);
                } else {
                    callback.onSuccess(bitmap);
                }
            } catch (IOException e) {
                callback.onError(0);
            }
        });
    }

    /** The tuner plays the stations, so it is there once the station list is decrypted into storage. */
    public static boolean isRadioTunerAvailable() {
        File stations = instance.storage.getFile("/sources.txt");
        return stations != null && stations.exists();
    }

    /** Keeps this install's messaging token in "pushToken" and subscribes it to the app's topic. */
    public static void subscribeToPush() {
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                saveString("pushToken", task.getResult());
            }
        });
        messaging.subscribeToTopic(appVariant);
    }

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

    /** Records a user action in the log; the app sends no analytics anywhere. */
    public static void logAnalyticsEvent(String event, String title, String itemId, String detail) {
        Log.i("Analytics", event + " title=" + title + " item=" + itemId + " detail=" + detail);
    }

    /** Reports an unexpected exception: written to the log with its stack trace. */
    public static void sendErrorReport(Context context, Exception exception, String message) {
        Log.e("ErrorReport", message, exception);
    }

    /** The prompts that a check-in answers, by their settings keys (MainActivity shows them). */
    private static final String[][] CHECK_IN_FIELDS = {
            {"recommendedVideo", "hasRecommendedVideo", "id", "recommendedVideoId", "message", "recommendedVideoMessage", "action", "recommendedVideoAction"},
            {"recommendedLink", "hasRecommendedLink", "url", "recommendedLinkUrl", "message", "recommendedLinkMessage", "action", "recommendedLinkAction"},
            {"globalMessage", "hasGlobalMessage", "message", "globalMessage", "action", "globalAction", "icon", "globalIcon",
                    "imageURL", "globalImageURL", "tapAction", "globalTapAction"},
    };

    /**
     * Checks in with the backend (POST /checkin) once its next check-in date has come, or at once
     * when forced, and keeps what it answers: the recommended video and link and the global message
     * that the main screen's prompts show. clear forgets the ones kept before. done runs after.
     */
    public static void performCheckIn(boolean force, boolean clear, Runnable done) {
        if (!force && getUtcDate().compareTo(getString("nextCheckInDate", "")) < 0) {
            done.run();
            return;
        }
        if (clear) {
            for (String[] fields : CHECK_IN_FIELDS) saveBoolean(fields[1], false);
        }
        JSONObject body = new JSONObject();
        try {
            body.put("device", getDeviceID());
            body.put("app", appVariant);
            body.put("language", getString("languageCode", "00"));
            body.put("launches", getIntPref("appLaunches", 0));
        } catch (org.json.JSONException ignored) {
        }
        postRequest("/checkin", body, null, instance, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                if (json != null) keepCheckIn(json);
                done.run();
            }

            @Override
            public void onFailure(String message, int code, JSONObject json) {
                done.run();
            }
        });
    }

    private static void keepCheckIn(JSONObject reply) {
        for (String[] fields : CHECK_IN_FIELDS) {
            JSONObject item = reply.optJSONObject(fields[0]);
            if (item == null) continue;
            for (int i = 2; i < fields.length; i += 2) saveString(fields[i + 1], item.optString(fields[i], ""));
            saveBoolean(fields[1], true);
        }
        saveString("nextCheckInDate", reply.optString("nextCheckInDate", ""));
    }

    /**
     * Logs off: asks the backend to end the session (DELETE /auth), then forgets the session here
     * whatever the answer, and listener hears the answer (on the main thread).
     */
    public static void logout(HttpRequest.ResponseListener listener) {
        new HttpRequest(baseUrl, "/auth", "DELETE", null, null, false, instance, new HttpRequest.ResponseListener() {
            @Override
            public void onSuccess(int code, JSONObject json) {
                logoutWithError();
                listener.onSuccess(code, json);
            }

            @Override
            public void onFailure(String message, int code, JSONObject json) {
                logoutWithError();
                listener.onFailure(message, code, json);
            }
        }).execute();
    }

    /** The recordings (the .mp4 files of the recordings folder) that can be read, newest first. */
    public static ArrayList<VideoItem> getReadableVideosList(Context context) {
        ArrayList<VideoItem> videos = new ArrayList<>();
        File[] files = recordingsFolder(context).listFiles((folder, name) -> name.endsWith(".mp4"));
        if (files != null) {
            for (File file : files) {
                if (file.canRead()) videos.add(new VideoItem(file));
            }
        }
        videos.sort((a, b) -> Long.compare(b.date, a.date));
        return videos;
    }

    /**
     * Copies the video into the device's gallery (Movies) through MediaStore. A failure throws, and
     * a disk too full for the copy throws an IOException that names ENOSPC, as the device's own
     * write errors do; a half-written copy is removed.
     */
    public static void exportToGallery(Context context, String path) throws IOException {
        File source = new File(path);
        try (InputStream in = new FileInputStream(source)) {
            if (source.length() > Environment.getExternalStorageDirectory().getUsableSpace()) {
                throw new IOException("write failed: ENOSPC (No space left on device)");
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, source.getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                values.put(MediaStore.Video.Media.IS_PENDING, 1);
            } else {
                File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                movies.mkdirs();
                values.put(MediaStore.Video.Media.DATA, new File(movies, source.getName()).getAbsolutePath());
            }
            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IOException("The gallery did not take " + source.getName());
            try (OutputStream out = resolver.openOutputStream(uri)) {
                if (out == null) throw new IOException("The gallery did not open " + uri);
                byte[] buffer = new byte[64 * 1024];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear();
                values.put(MediaStore.Video.Media.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            }
        }
    }

    /** Offers one video to other apps through the share chooser. */
    public static void shareVideo(Context context, String path) {
        shareVideos(context, new ArrayList<>(Collections.singletonList(path)));
    }

    /**
     * Offers the videos to other apps through the share chooser, as content URIs of the app's
     * FileProvider (the manifest's provider, authority package + ".fileprovider").
     */
    public static void shareVideos(Context context, ArrayList<String> paths) {
        if (paths.isEmpty()) return;
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) {
            uris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path)));
        }
        Intent share = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        share.setType("video/mp4");
        if (uris.size() == 1) {
            share.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(share, getLocalizedString(context, "Share")));
    }

    public static String getSharedString(String key, String defaultValue) {
        return allAppsPrefs().getString(key, defaultValue);
    }

    public static void setStringForAllApps(String key, String value) {
        allAppsPrefs().edit().putString(key, value).apply();
    }

    /** The logged-in account's e-mail, as the login or sign-up reply gave it ("" when none). */
    public static String getEmail() {
        return getString("email", "");
    }

    /** This install's messaging token (subscribeToPush keeps it); "" until one came. */
    public static String getPushToken() {
        return getString("pushToken", "");
    }

    /** How far the device's time zone is ahead of UTC now, in milliseconds. */
    public static int getUtcOffsetMs() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * The settings prefix of the subscription record that subscriptionStatus counts (BillingManager's
     * records): "subscription_" for the bundle's, "subscription_<variant>_" for this app's; null when
     * none counts.
     */
    public static String getSubscriptionRecordPrefix() {
        if (instance == null || instance.subscriptionStatus == SubscriptionStatus.NOT_SUBSCRIBED) return null;
        return instance.subscriptionStatus == SubscriptionStatus.SUBSCRIBED_ALL ? "subscription_" : "subscription_" + appVariant + "_";
    }

    /**
     * The account id that the counted subscription is linked to (LinkSubscriptionActivity links it);
     * null when no subscription counts or it is not linked.
     */
    public static String getSubscriptionUserId() {
        String prefix = getSubscriptionRecordPrefix();
        String userId = prefix == null ? "" : getString(prefix + "user_id", "");
        return userId.isEmpty() ? null : userId;
    }

    /**
     * An image of the backend by its path (e.g. "/page/<id>/avatar"): the one kept in imageCache
     * under that path, else fetched from the backend and kept there. The callbacks come on the
     * main thread.
     */
    public static void fetchBitmap(String path, ImageLoadCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Bitmap cached = instance.imageCache.getBitmap(path);
        if (cached != null) {
            Runnable deliver = () -> {
                callback.onStart();
                callback.onSuccess(cached);
            };
            if (Looper.myLooper() == Looper.getMainLooper()) deliver.run();
            else main.post(deliver);
            return;
        }
        fetchBitmapAsync(baseUrl + path, new ImageLoadCallback() {
            @Override
            public void onStart() {
                main.post(callback::onStart);
            }

            @Override
            public void onSuccess(Bitmap bitmap) {
                instance.imageCache.putBitmap(path, bitmap);
                main.post(() -> callback.onSuccess(bitmap));
            }

            @Override
            public void onError(int code) {
                main.post(() -> callback.onError(code));
            }
        });
    }

    /** A PATCH of body as JSON, or as multipart with the files when there are any. */
    public static void patchRequest(String function, JSONObject body, String[] files, Context context, HttpRequest.ResponseListener listener) {
        new HttpRequest(baseUrl, function, "PATCH", body, files, false, context, listener).execute();
    }

    /** The page that the logged-in account acts as (its profile page, from the login reply); "" when none. */
    public static String getCurrentProfile() {
        return getString("profileId", "");
    }

    /** The logged-in account's name, as the login or sign-up reply gave it. */
    public static String getDisplayName() {
        return getString("displayName", "");
    }

    /** Moderators (and admins) delete others' content and ban accounts; the login reply's "role". */
    public static boolean isModerator() {
        return isLoggedIn() && (getString("role", "").equals("moderator") || isAdminUser());
    }

    /** Admins also ban pages. */
    public static boolean isAdminUser() {
        return isLoggedIn() && getString("role", "").equals("admin");
    }

    /** Whether the backend blocked the account (a 403 with a "locked" time, HttpRequest) and that time has not passed. */
    public static boolean isLocked() {
        return getSharedBoolean("locked", false) && allAppsPrefs().getLong("lockedExpiry", 0) > System.currentTimeMillis();
    }

    public static void saveLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    /** The app's own settings. */
    public SharedPreferences getPrefs() {
        return prefs();
    }

    /** A request to the backend with any method (body as JSON, or multipart with files). */
    public static void sendApiRequest(String method, String function, JSONObject body, String[] files, boolean useCache, Context context, HttpRequest.ResponseListener listener) {
        new HttpRequest(baseUrl, function, method, body, files, useCache, context, listener).execute();
    }

    /** The ad unit of the feed's native ads (Google Mobile Ads, a stand-in here: no ad loads). */
    public static String AdMobNativeInFeed = "";

    /** When the backend's lock of the account ends (epoch ms, HttpRequest keeps it from a 403); 0 when none was given. */
    public static long getLockedExpiry() {
        return allAppsPrefs().getLong("lockedExpiry", 0);
    }
}
