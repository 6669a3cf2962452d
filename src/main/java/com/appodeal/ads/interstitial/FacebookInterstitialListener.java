/*
 * Maps Facebook interstitial callbacks to interstitial manager calls for one request and adapter:
 * error as load failure, load, click, displayed as shown and dismissed as closed. Impression
 * logging is left empty, so the shown event comes only from onInterstitialDisplayed.
 */
package com.appodeal.ads.interstitial;

import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;

/**
 * Passes the Facebook interstitial's events to the interstitial manager for its request.
 */
class FacebookInterstitialListener implements InterstitialAdListener {
    private final InterstitialAdRequest request;
    private final FacebookInterstitial adapter;

    FacebookInterstitialListener(InterstitialAdRequest request, FacebookInterstitial adapter) {
        this.request = request;
        this.adapter = adapter;
    }

    /**
     * Every onError, whenever it arrives, is reported as a load failure; errors at show time are
     * not told apart from load errors.
     */
    @Override
    public void onError(Ad ad, AdError error) {
        InterstitialManager.getCallback().onLoadFailed(request, adapter);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        InterstitialManager.getCallback().onLoaded(request, adapter);
    }

    @Override
    public void onAdClicked(Ad ad) {
        InterstitialManager.getCallback().onClicked(request, adapter);
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        InterstitialManager.getCallback().onShown(request, adapter);
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        InterstitialManager.getCallback().onClosed(request, adapter);
    }
}
