/*
 * Passes Yandex interstitial events to the interstitial manager with the request and adapter given
 * at construction: load and failure, shown, dismissed as closed, and leaving the app as a click.
 * onAdOpened is left empty, so the shown event comes only from onInterstitialShown.
 */
package com.appodeal.ads.interstitial;

import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialManager;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.InterstitialEventListener;

/**
 * Passes the Yandex interstitial's events to the interstitial manager for its request.
 */
class YandexInterstitialListener implements InterstitialEventListener {
    private final InterstitialAdRequest request;
    private final YandexInterstitial adapter;

    YandexInterstitialListener(InterstitialAdRequest request, YandexInterstitial adapter) {
        this.request = request;
        this.adapter = adapter;
    }

    @Override
    public void onInterstitialLoaded() {
        InterstitialManager.getCallback().onLoaded(request, adapter);
    }

    /**
     * The AdRequestError is dropped; only the fact of failure reaches the manager.
     */
    @Override
    public void onInterstitialFailedToLoad(AdRequestError error) {
        InterstitialManager.getCallback().onLoadFailed(request, adapter);
    }

    @Override
    public void onInterstitialShown() {
        InterstitialManager.getCallback().onShown(request, adapter);
    }

    @Override
    public void onInterstitialDismissed() {
        InterstitialManager.getCallback().onClosed(request, adapter);
    }

    @Override
    public void onAdLeftApplication() {
        InterstitialManager.getCallback().onClicked(request, adapter);
    }

    @Override
    public void onAdOpened() {
    }
}
