package com.tortetor.utils;

import android.util.Patterns;

import app.account.CipherHelper;

/**
 * Text helpers that need no Context: texts by key, the e-mail check of the account forms, and the
 * key material that CipherHelper derives from the device id.
 */
public final class LocalizedText {
    private LocalizedText() {
    }

    /** The text of key in the current language; a key with no entry comes back as itself. */
    public static String localize(String key) {
        return TorteTor.getLocalizedString(TorteTor.getInstance(), key);
    }

    /** Whether the whole of text is an e-mail address. */
    public static boolean isValidEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    /** Key material bound to a device id: 64 hex digits of SHA-256. */
    public static String deriveKey(String deviceId) {
        return CipherHelper.instance.sha256Hex("key:" + deviceId);
    }

    /** IV material that goes with a derived key: 64 hex digits of SHA-256. */
    public static String deriveIv(String key) {
        return CipherHelper.instance.sha256Hex("iv:" + key);
    }
}
