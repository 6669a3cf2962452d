/*
 * Forwards the MoPub banner view's load, failure and click callbacks to the banner manager with
 * the request and adapter given at construction; expand and collapse are accepted and dropped. The
 * MoPubView argument is never read, so events stay attached to the right request only through the
 * fields set in the constructor.
 */
package com.appodeal.ads.banner;

import com.appodeal.ads.BannerAdRequest;
import com.appodeal.ads.BannerManager;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * Passes the MoPub banner's events to the banner manager for the request that started the load.
 */
class MoPubBannerListener implements MoPubView.BannerAdListener {
    private final BannerAdRequest request;
    private final MoPubBanner adapter;

    MoPubBannerListener(BannerAdRequest request, MoPubBanner adapter) {
        this.request = request;
        this.adapter = adapter;
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        BannerManager.getCallback().onLoaded(request, adapter);
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        // The MoPubErrorCode is discarded; the manager only sees that this adapter failed.
        BannerManager.getCallback().onLoadFailed(request, adapter);
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        BannerManager.getCallback().onClicked(request, adapter);
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
    }
}
