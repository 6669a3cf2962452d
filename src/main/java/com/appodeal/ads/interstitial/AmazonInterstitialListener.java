/*
 * Forwards Amazon interstitial load, load failure and dismissal to the interstitial manager for
 * the request and adapter given at construction. Dismissal is the close event, expand and collapse
 * are ignored, and no click event is sent from this listener.
 */
package com.appodeal.ads.interstitial;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialManager;

/**
 * Passes the Amazon interstitial's events to the interstitial manager for its request. The shown
 * event is reported by the adapter itself.
 */
class AmazonInterstitialListener implements AdListener {
    private final InterstitialAdRequest request;
    private final AmazonInterstitial adapter;

    AmazonInterstitialListener(InterstitialAdRequest request, AmazonInterstitial adapter) {
        this.request = request;
        this.adapter = adapter;
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties properties) {
        InterstitialManager.getCallback().onLoaded(request, adapter);
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        InterstitialManager.getCallback().onLoadFailed(request, adapter);
    }

    @Override
    public void onAdExpanded(Ad ad) {
    }

    @Override
    public void onAdCollapsed(Ad ad) {
    }

    /**
     * In this listener dismissal is the only callback that ends the interstitial for the manager.
     */
    @Override
    public void onAdDismissed(Ad ad) {
        InterstitialManager.getCallback().onClosed(request, adapter);
    }
}
