// Stand-in for the ad SDK's interstitial adapter base (the SDK is not rebuilt).
package com.appodeal.ads;

import android.app.Activity;

public abstract class InterstitialAdapter<N, P> extends AdapterBase<N, P, InterstitialAdRequest> {
    protected InterstitialAdapter(N network) {
        super(network);
    }

    public abstract void show(Activity activity, InterstitialAdRequest request);
}
