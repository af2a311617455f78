// Stand-in for Google Mobile Ads' AdListener (not served here): hears how a load ended.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }
}
