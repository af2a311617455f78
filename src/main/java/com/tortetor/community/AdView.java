/*
 * Wraps a single padded TextView that shows a native ad's headline; setAd fills it and switches
 * the whole row's visibility.
 */
package com.tortetor.community;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.tortetor.utils.DensityUtils;

/** A feed row that shows a native ad's headline; with no ad it takes no room. */
public class AdView extends FrameLayout {
    private final TextView headline;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headline = new TextView(context);
        int padding = DensityUtils.dpToPx(context, 10);
        headline.setPadding(padding, padding, padding, padding);
        addView(headline);
        // Starts hidden, so a row that never receives an ad takes no space.
        setVisibility(GONE);
    }

    public void setAd(NativeAd ad) {
        // A null ad also clears the old headline, so a reused row keeps no stale text.
        headline.setText(ad == null ? "" : ad.getHeadline());
        setVisibility(ad == null ? GONE : VISIBLE);
    }
}
