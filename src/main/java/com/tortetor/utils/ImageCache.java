package com.tortetor.utils;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's in-memory cache, keyed by path: server replies by their request path (HttpRequest's
 * cached GETs) and images. It lives as long as the process.
 */
public class ImageCache {
    private final Map<String, Object> entries = new HashMap<>();

    /** The reply cached under key, as a fresh object the caller may change; null when none is. */
    public synchronized JSONObject getCachedJson(String key) {
        Object entry = entries.get(key);
        if (!(entry instanceof String)) return null;
        try {
            return new JSONObject((String) entry);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Keeps a copy of the reply, so later changes to json do not reach the cache. */
    public synchronized void cacheJson(String key, JSONObject json) {
        entries.put(key, json.toString());
    }

    /**
     * Brings the reply cached under key up to date with json: its keys replace the cached ones,
     * and the keys that it lacks keep their cached values (a partial record, such as a page in a
     * search result, does not wipe out what a full one cached).
     */
    public synchronized void updateJson(String key, JSONObject json) {
        JSONObject merged = getCachedJson(key);
        if (merged == null) merged = new JSONObject();
        try {
            for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String name = keys.next();
                merged.put(name, json.get(name));
            }
        } catch (JSONException ignored) {
        }
        cacheJson(key, merged);
    }

    /** The image cached under key; null when none is. */
    public synchronized Bitmap getBitmap(String key) {
        Object entry = entries.get(key);
        return entry instanceof Bitmap ? (Bitmap) entry : null;
    }

    public synchronized void putBitmap(String key, Bitmap bitmap) {
        entries.put(key, bitmap);
    }

    /** Drops whatever is cached under key, so the next request for it goes to the server. */
    public synchronized void remove(String key) {
        entries.remove(key);
    }

    /** Drops the cached replies, and the images too when withImages, so they load from the server again. */
    public synchronized void clear(boolean withImages) {
        entries.values().removeIf(entry -> withImages || !(entry instanceof Bitmap));
    }

    /**
     * The image cached under key, written to a JPEG file in the app's cache folder (for an upload);
     * throws FileNotFoundException when no image is cached under key.
     */
    public synchronized File getFile(String key) throws IOException {
        Bitmap bitmap = getBitmap(key);
        if (bitmap == null) throw new FileNotFoundException(key);
        File file = new File(TorteTor.getInstance().getCacheDir(), "image" + key.replace('/', '_') + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
