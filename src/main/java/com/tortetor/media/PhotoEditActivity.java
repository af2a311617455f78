package com.tortetor.media;

import app.resources.ids.LayoutIds;
import app.resources.ids.ViewIds;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops a picture before it is posted. Started with the picture's URI as a string under
 * Intent.EXTRA_STREAM (content:, file: or a plain path), "max_file_size" (bytes),
 * "max_image_size" (pixels on the long side) and "fixed_resolution" (the crop's width / height,
 * 0 for any). Done crops the picture to the frame, scales it down to max_image_size, compresses it
 * as a JPEG of at most max_file_size bytes into the cache and answers its path as "file_path";
 * cancel, or a picture that can't be read, answers nothing.
 */
public class PhotoEditActivity extends Activity {
    CropView cropView;
    Bitmap picture;
    int maxFileSize;
    int maxImageSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityPhotoEdit);
        Intent intent = getIntent();
        maxFileSize = intent.getIntExtra("max_file_size", Integer.MAX_VALUE);
        maxImageSize = intent.getIntExtra("max_image_size", Integer.MAX_VALUE);
        cropView = findViewById(ViewIds.cropView);
        cropView.aspectRatio = intent.getFloatExtra("fixed_resolution", 0f);
        try {
            picture = readPicture(Uri.parse(intent.getStringExtra(Intent.EXTRA_STREAM)));
        } catch (Exception e) {
            Log.e("PhotoEditActivity", "Can't read the picture", e);
        }
        if (picture == null) {
            finish();
            return;
        }
        cropView.setImageBitmap(picture);
        // The frame starts on the whole picture once the view has its size
        cropView.post(cropView::toggleCropping);
    }

    private Bitmap readPicture(Uri uri) throws IOException {
        try (InputStream in = uri.getScheme() == null
                ? new FileInputStream(uri.getPath())
                : getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    public void cancel(View view) {
        finish();
    }

    public void done(View view) {
        try {
            File file = File.createTempFile("photo", ".jpg", getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(compress(scaleDown(cropped(), maxImageSize), maxFileSize));
            }
            setResult(RESULT_OK, new Intent().putExtra("file_path", file.getAbsolutePath()));
        } catch (IOException e) {
            Log.e("PhotoEditActivity", "Can't save the picture", e);
        }
        finish();
    }

    /** The part of the picture inside the crop frame (the view shows the whole picture). */
    Bitmap cropped() {
        if (!cropView.cropping) return picture;
        float scaleX = (float) picture.getWidth() / cropView.imageBounds.width();
        float scaleY = (float) picture.getHeight() / cropView.imageBounds.height();
        Rect frame = cropView.cropRect;
        int left = Math.max(0, Math.round(frame.left * scaleX));
        int top = Math.max(0, Math.round(frame.top * scaleY));
        int right = Math.min(picture.getWidth(), Math.round(frame.right * scaleX));
        int bottom = Math.min(picture.getHeight(), Math.round(frame.bottom * scaleY));
        return Bitmap.createBitmap(picture, left, top, right - left, bottom - top);
    }

    static Bitmap scaleDown(Bitmap bitmap, int maxSide) {
        int longSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longSide <= maxSide) return bitmap;
        float scale = (float) maxSide / longSide;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** A JPEG of at most maxBytes: lower quality first, then smaller sizes. */
    static byte[] compress(Bitmap bitmap, int maxBytes) {
        int quality = 90;
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            if (out.size() <= maxBytes || bitmap.getWidth() < 2 || bitmap.getHeight() < 2) return out.toByteArray();
            if (quality > 30) {
                quality -= 15;
            } else {
                bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3 / 4, bitmap.getHeight() * 3 / 4, true);
            }
        }
    }
}
