/*
 * Drives a Yandex interstitial. load creates the ad, sets its block id, attaches a request-bound
 * event listener and loads the network's prepared request. show displays the ad only after it
 * reports loaded, and otherwise reports a show failure. destroy releases the ad and clears the
 * field.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;

import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialAdapter;
import com.appodeal.ads.InterstitialManager;
import com.appodeal.ads.networks.YandexNetwork;
import com.yandex.mobile.ads.InterstitialAd;

public class YandexInterstitial extends InterstitialAdapter<YandexNetwork, YandexNetwork.RequestParams> {
    /**
     * The field is null before the first load and after destroy, which is why show checks it
     * before use.
     */
    @Nullable
    private InterstitialAd interstitialAd;

    public YandexInterstitial(YandexNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, InterstitialAdRequest request) {
        // An ad that exists but has not finished loading is handled the same way as a missing ad.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            InterstitialManager.getCallback().onShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, InterstitialAdRequest request, YandexNetwork.RequestParams networkParams, int eCPM) {
        // A new ad on every load replaces the one from any earlier request.
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setBlockId(networkParams.blockId);
        interstitialAd.setInterstitialEventListener(new YandexInterstitialListener(request, this));
        interstitialAd.loadAd(networkParams.adRequest);
    }

    @Override
    protected void destroy(Context activity) {
        // The null check makes destroy a no-op when nothing was loaded or it already ran.
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }
}
