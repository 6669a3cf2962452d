/*
 * Turns Facebook banner callbacks into banner manager calls tied to one request and adapter: an
 * error is treated as a load failure, a load as loaded and a click as a click. Impression logging
 * is accepted and left empty.
 */
package com.appodeal.ads.banner;

import com.appodeal.ads.BannerAdRequest;
import com.appodeal.ads.BannerManager;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;

/**
 * Passes the Facebook banner's events to the banner manager for the request that started the load.
 */
class FacebookBannerListener implements AdListener {
    private final BannerAdRequest request;
    private final FacebookBanner adapter;

    FacebookBannerListener(BannerAdRequest request, FacebookBanner adapter) {
        this.request = request;
        this.adapter = adapter;
    }

    /**
     * Every onError is reported as a failed load, because this listener has no other path for
     * errors.
     */
    @Override
    public void onError(Ad ad, AdError error) {
        BannerManager.getCallback().onLoadFailed(request, adapter);
    }

    @Override
    public void onAdLoaded(Ad ad) {
        BannerManager.getCallback().onLoaded(request, adapter);
    }

    @Override
    public void onAdClicked(Ad ad) {
        BannerManager.getCallback().onClicked(request, adapter);
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
}
