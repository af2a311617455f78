// Stand-in for Google Mobile Ads' BaseAdView (not served here): a banner's place in the layout.
// There is no ad service here, so a load never fills it and the banner stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    protected BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /** No ad comes: the view stays empty and takes no room. */
    public void loadAd(AdRequest request) {
        setVisibility(GONE);
    }
}
