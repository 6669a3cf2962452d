/*
 * Wraps an AdMob AdView as a banner adapter. load builds the view in medium-rectangle size,
 * attaches a listener bound to the request and starts loading with the network's prepared ad
 * request. getView hands that same view to the caller, and destroy detaches the listener, releases
 * the view and clears the field.
 */
package com.appodeal.ads.banner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.BannerAdRequest;
import com.appodeal.ads.BannerAdapter;
import com.appodeal.ads.networks.AdmobNetwork;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdMobBanner extends BannerAdapter<AdmobNetwork, AdmobNetwork.RequestParams> {
    private AdView adView;

    public AdMobBanner(AdmobNetwork network) {
        super(network);
    }

    @Override
    public ViewGroup getView() {
        return adView;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void load(Activity activity, BannerAdRequest request, AdmobNetwork.RequestParams networkParams, int eCPM) {
        // A new view is created on every load and replaces whatever view the field held before.
        adView = new AdView(activity);
        adView.setAdUnitId(networkParams.adUnitId);
        adView.setAdListener(new AdMobBannerListener(request, this));
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.loadAd(networkParams.adRequest);
    }

    @Override
    protected void destroy(Context activity) {
        if (adView != null) {
            // The request-bound listener is detached before the view is destroyed.
            adView.setAdListener(null);
            adView.destroy();
            // After nulling, getView returns null and a repeated destroy does nothing.
            adView = null;
        }
    }
}
