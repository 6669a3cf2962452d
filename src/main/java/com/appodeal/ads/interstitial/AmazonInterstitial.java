/*
 * Drives an Amazon interstitial. load creates the ad, attaches a request-bound listener, turns off
 * video ads in the targeting options and loads it. show reports shown to the manager only when the
 * ad is ready and showAd returns true. Every other case reports a show failure.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.amazon.device.ads.InterstitialAd;
import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialAdapter;
import com.appodeal.ads.InterstitialManager;
import com.appodeal.ads.networks.AmazonNetwork;

public class AmazonInterstitial extends InterstitialAdapter<AmazonNetwork, AmazonNetwork.RequestParams> {
    private InterstitialAd interstitialAd;

    public AmazonInterstitial(AmazonNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, InterstitialAdRequest request) {
        // Three cases lead to the failure report below: no ad, an ad that is not ready, or showAd
        // returning false.
        if (interstitialAd != null && interstitialAd.isReady()) {
            boolean showAdResult = interstitialAd.showAd();
            if (showAdResult) {
                // Returning here keeps a successful show from also reporting a failure.
                InterstitialManager.getCallback().onShown(request, this);
                return;
            }
        }
        InterstitialManager.getCallback().onShowFailed(true);
    }

    @Override
    protected void load(final Activity activity, final InterstitialAdRequest request,
                        final AmazonNetwork.RequestParams networkParams, int eCPM) {
        interstitialAd = new InterstitialAd(activity);
        final AmazonInterstitialListener listener = new AmazonInterstitialListener(request, this);
        interstitialAd.setListener(listener);
        // The option is written into the params' own targeting object before loading, so it stays
        // set on that object for any later use.
        networkParams.targetingOptions.setAdvancedOption("enableVideoAds", "false");
        interstitialAd.loadAd(networkParams.targetingOptions);
    }
}
