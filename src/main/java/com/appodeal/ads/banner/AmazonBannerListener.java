/*
 * Maps the Amazon banner listener onto banner manager calls for the request and adapter fixed at
 * construction. Load and load failure are reported as they are, an expanded ad is reported as a
 * click, and collapse and dismissal are accepted and ignored.
 */
package com.appodeal.ads.banner;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.appodeal.ads.BannerAdRequest;
import com.appodeal.ads.BannerManager;

/**
 * Passes the Amazon banner's events to the banner manager for the request that started the load.
 */
class AmazonBannerListener implements AdListener {
    private final BannerAdRequest request;
    private final AmazonBanner adapter;

    AmazonBannerListener(BannerAdRequest request, AmazonBanner adapter) {
        this.request = request;
        this.adapter = adapter;
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties properties) {
        BannerManager.getCallback().onLoaded(request, adapter);
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        // The AdError is not passed on; only the fact of failure reaches the manager.
        BannerManager.getCallback().onLoadFailed(request, adapter);
    }

    @Override
    public void onAdExpanded(Ad ad) {
        BannerManager.getCallback().onClicked(request, adapter);
    }

    /**
     * Collapse and dismissal send nothing to the manager; the empty bodies only satisfy the Amazon
     * interface.
     */
    @Override
    public void onAdCollapsed(Ad ad) {
    }

    @Override
    public void onAdDismissed(Ad ad) {
    }
}
