// Stand-in for Google Mobile Ads' LoadAdError (not served here): why a load gave no ad.
package com.google.android.gms.ads;

public class LoadAdError {
    /** The library's code for "no ad to show". */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "LoadAdError " + code + ": " + message;
    }
}
