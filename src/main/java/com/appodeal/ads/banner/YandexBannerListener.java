/*
 * Bridges Yandex banner events to the banner manager for the request and adapter it was built
 * with. Load and load failure go through directly, and leaving the application is the event
 * reported as a click.
 */
package com.appodeal.ads.banner;

import com.appodeal.ads.BannerAdRequest;
import com.appodeal.ads.BannerManager;
import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequestError;

/**
 * Passes the Yandex banner's events to the banner manager for the request that started the load.
 */
class YandexBannerListener extends AdEventListener {
    private final BannerAdRequest request;
    private final YandexBanner adapter;

    YandexBannerListener(BannerAdRequest request, YandexBanner adapter) {
        this.request = request;
        this.adapter = adapter;
    }

    @Override
    public void onAdLoaded() {
        BannerManager.getCallback().onLoaded(request, adapter);
    }

    @Override
    public void onAdFailedToLoad(AdRequestError error) {
        BannerManager.getCallback().onLoadFailed(request, adapter);
    }

    /**
     * In this listener the manager's click event comes only from onAdLeftApplication.
     */
    @Override
    public void onAdLeftApplication() {
        BannerManager.getCallback().onClicked(request, adapter);
    }
}
