/*
 * Keeps the host activity's interstitialLoaded flag in step with the ad: true once an ad loads,
 * false when loading fails or the shown ad closes, and each close starts loading the next ad.
 */
package com.obnelix.topofmind;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

/*
 * Follows the interstitial ad's state, so that maybeShowInterstitial 
 * only shows an ad that has been loaded.
 */
public class AdStateListener extends AdListener {

    /**
     * The activity whose interstitialLoaded flag and interstitialAd these callbacks read and
     * write.
     */
    BaseActivity host;

    public AdStateListener(BaseActivity host) {
        this.host = host;
    }

    @Override
    public void onAdLoaded() {
        // An ad is ready to be shown
        host.interstitialLoaded = true;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        host.interstitialLoaded = false;
    }

    @Override
    public void onAdClosed() {
        // The ad was used up, so request the next one
        host.interstitialLoaded = false;
        // loadAd goes through host.interstitialAd, so the host must have created that ad before
        // the first close arrives.
        host.interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
