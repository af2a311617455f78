package com.tortetor.utils;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The app's Application class and its shared helper. Members are added as their callers come in.
 */
public class TorteTor extends Application {
    /** The English texts, by key, read once from assets/localization/en.json. */
    private static JSONObject localizedStrings;

    private static TorteTor instance;

    public static TorteTor getInstance() {
        return instance;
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
        Runnable show = () -> new AlertDialog.Builder(context)
                .setMessage(getLocalizedString(context, key))
                .setPositiveButton(getLocalizedString(context, "OK"), null)
                .show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
