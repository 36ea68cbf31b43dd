// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest: a request with no
// targeting, made by new AdRequest.Builder().build().
package com.google.android.gms.ads;

public final class AdRequest {

    // Error code the stand-in ads report: no ad is ever served
    static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
