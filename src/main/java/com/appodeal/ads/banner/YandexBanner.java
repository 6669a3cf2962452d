/*
 * Wraps a Yandex AdView as a banner adapter. load creates the view, sets its block id and fixed
 * 300x250 size, attaches a request-bound event listener and loads the network's prepared request.
 * getView returns the view until destroy releases it and clears the field.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.appodeal.ads.BannerAdRequest;
import com.appodeal.ads.BannerAdapter;
import com.appodeal.ads.networks.YandexNetwork;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;

public class YandexBanner extends BannerAdapter<YandexNetwork, YandexNetwork.RequestParams> {
    /**
     * The field is null before the first load and after destroy; getView returns null in both
     * cases.
     */
    @Nullable
    private AdView adView;

    public YandexBanner(YandexNetwork network) {
        super(network);
    }

    @Override
    public ViewGroup getView() {
        return adView;
    }

    @Override
    public void load(Activity activity, BannerAdRequest request, YandexNetwork.RequestParams networkParams, int eCPM) {
        adView = new AdView(activity);
        adView.setBlockId(networkParams.blockId);
        adView.setAdEventListener(new YandexBannerListener(request, this));
        // The size is fixed here, whatever the request asks for.
        adView.setAdSize(AdSize.BANNER_300x250);
        adView.loadAd(networkParams.adRequest);
    }

    @Override
    protected void destroy(Context activity) {
        // The null check makes destroy a no-op when nothing was loaded.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
}
