// Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms:play-services-ads), which is not
// served here: what a load asks for; no ad service is ever reached.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
