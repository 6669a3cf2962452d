/*
 * Wraps a Facebook AdView as a banner adapter. load creates the view for the placement id with a
 * 250-height rectangle size, attaches a request-bound listener and loads it. getView returns the
 * view until destroy releases it and clears the field.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.BannerAdRequest;
import com.appodeal.ads.BannerAdapter;
import com.appodeal.ads.networks.FacebookNetwork;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class FacebookBanner extends BannerAdapter<FacebookNetwork, FacebookNetwork.RequestParams> {
    private AdView adView;

    public FacebookBanner(FacebookNetwork network) {
        super(network);
    }

    @Override
    public ViewGroup getView() {
        return adView;
    }

    @Override
    protected void load(Activity activity, BannerAdRequest request, FacebookNetwork.RequestParams networkParams, int eCPM) {
        // The placement id comes from the network params, so each load can target a different
        // placement.
        adView = new AdView(activity, networkParams.placementId, AdSize.RECTANGLE_HEIGHT_250);
        adView.setAdListener(new FacebookBannerListener(request, this));
        adView.loadAd();
    }

    @Override
    protected void destroy(Context activity) {
        // Guarding on null keeps destroy harmless before a load or when it is called twice.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }
}
