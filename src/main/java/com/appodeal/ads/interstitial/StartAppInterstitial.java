/*
 * Drives a StartApp full-page ad. load fills new ad preferences from the network params, creates
 * the ad and loads it with a listener bound to the request. show passes that same listener to
 * showAd when the ad is ready, and otherwise reports a show failure.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialAdapter;
import com.appodeal.ads.InterstitialManager;
import com.appodeal.ads.networks.StartAppNetwork;
import com.startapp.android.publish.adsCommon.StartAppAd;

public class StartAppInterstitial extends InterstitialAdapter<StartAppNetwork, StartAppNetwork.RequestParams> {
    private StartAppAd startAppAd;
    /**
     * Kept in a field so show hands showAd the same request-bound listener that load used, and
     * both load and show events reach one object.
     */
    private StartAppInterstitialListener adListener;

    public StartAppInterstitial(StartAppNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, InterstitialAdRequest request) {
        // A null ad means load never ran; an ad that is not ready is still loading or failed to
        // load.
        if (startAppAd != null && startAppAd.isReady()) {
            startAppAd.showAd(adListener);
        } else {
            InterstitialManager.getCallback().onShowFailed(true);
        }
    }

    @Override
    protected void load(Activity activity, InterstitialAdRequest request, final StartAppNetwork.RequestParams networkParams, int eCPM) {
        // Fresh preferences on every load, filled by the network from the params and this
        // activity.
        final com.startapp.android.publish.common.model.AdPreferences preferences = new com.startapp.android.publish.common.model.AdPreferences();
        getNetwork().applyPreferences(activity, preferences, networkParams);
        // The ad and its listener are both replaced on each load, so show always works with the
        // most recent request.
        startAppAd = new StartAppAd(activity);
        adListener = new StartAppInterstitialListener(request, this);
        startAppAd.loadAd(StartAppAd.AdMode.FULLPAGE, preferences, adListener);
    }
}
