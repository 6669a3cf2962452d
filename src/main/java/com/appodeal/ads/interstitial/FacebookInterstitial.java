package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialAdapter;
import com.appodeal.ads.InterstitialManager;
import com.appodeal.ads.networks.FacebookNetwork;
import com.facebook.ads.InterstitialAd;

/**
 * Drives a Facebook interstitial. load creates the ad for the placement id, attaches a
 * request-bound listener and loads it. show refuses ads that are missing, not yet loaded or
 * invalidated, reporting a show failure instead. destroy releases the ad and clears the field.
 */
public class FacebookInterstitial extends InterstitialAdapter<FacebookNetwork, FacebookNetwork.RequestParams> {
    private InterstitialAd interstitialAd;

    public FacebookInterstitial(FacebookNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, InterstitialAdRequest request) {
        // Any one of these three conditions counts as not showable. For example, a loaded ad that
        // was later invalidated still fails here.
        if (interstitialAd == null || !interstitialAd.isAdLoaded() || interstitialAd.isAdInvalidated()) {
            InterstitialManager.getCallback().onShowFailed(true);
        } else {
            interstitialAd.show();
        }
    }

    @Override
    protected void load(Activity activity, InterstitialAdRequest request, FacebookNetwork.RequestParams networkParams, int eCPM) {
        // A new ad per load, bound to the placement id from the params.
        interstitialAd = new InterstitialAd(activity, networkParams.placementId);
        interstitialAd.setAdListener(new FacebookInterstitialListener(request, this));
        interstitialAd.loadAd();
    }

    @Override
    protected void destroy(Context activity) {
        // Guarding on null keeps destroy harmless before a load or when it is called twice.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }
}
