// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView: a banner view that never
// gets an ad. It takes no space, and each loadAd reports onAdFailedToLoad (no fill) to its
// listener on the main thread, so the layout that holds it stays hidden.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        Log.d("AdView", "No ad for unit " + adUnitId + " (" + adSize + ")");
        // Reported later, like a real load, so a listener set after loadAd still hears it
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This stub always measures 0 by 0, whatever is asked, unlike the real AdView, which
        // measures itself to its ad size.
        setMeasuredDimension(0, 0);
    }
}
