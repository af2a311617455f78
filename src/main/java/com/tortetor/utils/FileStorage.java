package com.tortetor.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Files the app keeps for itself, under its private files folder; paths are given from that
 * folder, e.g. "/sources.txt".
 */
public class FileStorage {
    private final Context context;

    public FileStorage(Context context) {
        this.context = context;
    }

    /** The file at path; it may not exist yet. */
    public File getFile(String path) {
        return new File(context.getFilesDir(), path);
    }

    /** Replaces the file at path with text (UTF-8); returns false when it could not be written. */
    public boolean writeFile(String path, String text) {
        File file = getFile(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
