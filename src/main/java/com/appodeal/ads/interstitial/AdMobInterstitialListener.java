/*
 * Maps the AdMob interstitial lifecycle to interstitial manager calls for one request and adapter:
 * load, load failure, opened as shown, closed, and leaving the app as a click. Unlike the AdMob
 * banner listener, opening here means the ad was shown, not clicked.
 */
package com.appodeal.ads.interstitial;

import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialManager;
import com.google.android.gms.ads.AdListener;

/**
 * Passes the AdMob interstitial's events to the interstitial manager for its request.
 */
class AdMobInterstitialListener extends AdListener {
    private final InterstitialAdRequest request;
    private final AdMobInterstitial adapter;

    AdMobInterstitialListener(InterstitialAdRequest request, AdMobInterstitial adapter) {
        this.request = request;
        this.adapter = adapter;
    }

    @Override
    public void onAdLoaded() {
        InterstitialManager.getCallback().onLoaded(request, adapter);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The int error code is not forwarded; only the failure itself is reported.
        InterstitialManager.getCallback().onLoadFailed(request, adapter);
    }

    @Override
    public void onAdOpened() {
        InterstitialManager.getCallback().onShown(request, adapter);
    }

    @Override
    public void onAdClosed() {
        InterstitialManager.getCallback().onClosed(request, adapter);
    }

    /**
     * The click event for AdMob interstitials is taken from the user leaving the app.
     */
    @Override
    public void onAdLeftApplication() {
        InterstitialManager.getCallback().onClicked(request, adapter);
    }
}
