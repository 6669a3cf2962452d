/*
 * One object serves as both the StartApp load listener and display listener, so a single request
 * and adapter pair ties together load, show, hide, click and display failure. Load events map to
 * onLoaded or onLoadFailed, display events to onShown, onClosed and onClicked.
 */
package com.appodeal.ads.interstitial;

import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialManager;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;

/**
 * Serves both the StartApp load and display events, passing them to the interstitial manager for
 * its request.
 */
class StartAppInterstitialListener implements AdEventListener, AdDisplayListener {
    private final InterstitialAdRequest request;
    private final StartAppInterstitial adapter;

    StartAppInterstitialListener(InterstitialAdRequest request, StartAppInterstitial adapter) {
        this.request = request;
        this.adapter = adapter;
    }

    @Override
    public void onReceiveAd(Ad ad) {
        InterstitialManager.getCallback().onLoaded(request, adapter);
    }

    @Override
    public void onFailedToReceiveAd(Ad ad) {
        // The failed Ad is not inspected; the manager only learns that this adapter failed to
        // load.
        InterstitialManager.getCallback().onLoadFailed(request, adapter);
    }

    @Override
    public void adDisplayed(Ad ad) {
        InterstitialManager.getCallback().onShown(request, adapter);
    }

    @Override
    public void adHidden(Ad ad) {
        InterstitialManager.getCallback().onClosed(request, adapter);
    }

    @Override
    public void adClicked(Ad ad) {
        InterstitialManager.getCallback().onClicked(request, adapter);
    }

    /**
     * Unlike every other event here, display failure goes to onShowFailed with no request or
     * adapter, only the constant true.
     */
    @Override
    public void adNotDisplayed(Ad ad) {
        InterstitialManager.getCallback().onShowFailed(true);
    }
}
