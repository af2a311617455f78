// Stand-in for Google Mobile Ads' NativeAd (not served here): an ad shown in a feed row. No ad
// service is reached here, so the stand-in AdLoader never delivers one.
package com.google.android.gms.ads.nativead;

import com.google.android.gms.ads.ResponseInfo;

public abstract class NativeAd {
    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd ad);
    }

    public abstract ResponseInfo getResponseInfo();

    public abstract String getHeadline();

    public abstract void destroy();
}
