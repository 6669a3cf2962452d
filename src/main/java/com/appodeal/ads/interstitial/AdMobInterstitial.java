/*
 * Drives an AdMob interstitial. load creates the ad, sets its unit id, attaches a listener bound
 * to the request and starts loading. show displays the ad only once it reports loaded, and
 * otherwise reports the failure to the interstitial manager. destroy detaches the listener.
 */
package com.appodeal.ads.interstitial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialAdapter;
import com.appodeal.ads.InterstitialManager;
import com.appodeal.ads.networks.AdmobNetwork;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobInterstitial extends InterstitialAdapter<AdmobNetwork, AdmobNetwork.RequestParams> {
    /**
     * Replaced on each load and read by show; it is null until the first load.
     */
    private InterstitialAd interstitialAd;

    public AdMobInterstitial(AdmobNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, InterstitialAdRequest request) {
        // When the ad has not been loaded or has not finished loading, the manager is told the
        // show failed instead of nothing happening.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // Success is not reported to the manager here, unlike the show failure below.
            interstitialAd.show();
        } else {
            InterstitialManager.getCallback().onShowFailed(true);
        }
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void load(Activity activity, InterstitialAdRequest request, AdmobNetwork.RequestParams networkParams, int eCPM) {
        // A new ad object per load, so a later load drops the one from an earlier request.
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(networkParams.adUnitId);
        interstitialAd.setAdListener(new AdMobInterstitialListener(request, this));
        interstitialAd.loadAd(networkParams.adRequest);
    }

    @Override
    protected void destroy(Context activity) {
        if (interstitialAd != null) {
            // Setting the listener to null detaches the request-bound listener from this ad's
            // events.
            interstitialAd.setAdListener(null);
        }
    }


}
