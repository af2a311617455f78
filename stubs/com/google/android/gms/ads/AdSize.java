// Stand-in for Google Mobile Ads' AdSize (not served here): a banner's size.
package com.google.android.gms.ads;

public final class AdSize {
    /** The standard banner, 320x50 dp. */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
