// Stand-in for Google Mobile Ads' com.google.android.gms.ads.InterstitialAd: a full-screen ad
// that never loads. Each loadAd reports onAdFailedToLoad (no fill) to its listener on the main
// thread, and show() only logs that nothing is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        // Reported later, like a real load, so a listener set after loadAd still hears it
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void show() {
        Log.w("InterstitialAd", "The interstitial " + adUnitId + " has not loaded; nothing shown.");
    }
}
