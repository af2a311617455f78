/*
 * Receives bitmaps fetched by TorteTor for swipes in PostMediaActivity and shows each one in that
 * activity's zoomable image on the UI thread; start and error callbacks do nothing.
 */
package com.tortetor.community;

import android.graphics.Bitmap;

import com.tortetor.utils.TorteTor;

class MediaBitmapListener implements TorteTor.ImageLoadCallback {
    final PostMediaActivity activity;

    MediaBitmapListener(PostMediaActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        // The callback may arrive off the UI thread, so the view update is posted through
        // runOnUiThread.
        this.activity.runOnUiThread(() -> showBitmap(bitmap) );
    }

    @Override
    public void onError(int code) {
    }

    private void showBitmap(Bitmap bitmap) {
        this.activity.zoomableImage.setImageBitmapAndPresent(bitmap);
    }
}
