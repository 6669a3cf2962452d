/*
 * Turns three AdMob banner callbacks into banner manager calls: a finished load becomes onLoaded,
 * a failed load becomes onLoadFailed, and the ad opening is counted as a click. The request and
 * adapter fixed at construction go with every call, so one listener instance belongs to one load.
 */
package com.appodeal.ads.banner;

import com.appodeal.ads.BannerAdRequest;
import com.appodeal.ads.BannerManager;
import com.google.android.gms.ads.AdListener;

/**
 * Passes the AdMob banner's events to the banner manager for the request that started the load.
 */
class AdMobBannerListener extends AdListener {
    private final BannerAdRequest request;
    private final AdMobBanner adapter;

    AdMobBannerListener(BannerAdRequest request, AdMobBanner adapter) {
        this.request = request;
        this.adapter = adapter;
    }

    @Override
    public void onAdLoaded() {
        BannerManager.getCallback().onLoaded(request, adapter);
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        // The AdMob error code is dropped; the manager learns only that this adapter failed for
        // this request.
        BannerManager.getCallback().onLoadFailed(request, adapter);
    }

    @Override
    public void onAdOpened() {
        BannerManager.getCallback().onClicked(request, adapter);
    }
}
