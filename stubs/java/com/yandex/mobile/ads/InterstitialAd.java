// Stand-in for the Yandex ads SDK's interstitial (an ad service, not rebuilt): a load reports
// loaded, a show reports shown.
package com.yandex.mobile.ads;

import android.content.Context;

public class InterstitialAd {
    private InterstitialEventListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {}
    public void setInterstitialEventListener(InterstitialEventListener listener) { this.listener = listener; }
    public boolean isLoaded() { return loaded; }

    public void loadAd(AdRequest request) {
        loaded = true;
        if (listener != null) listener.onInterstitialLoaded();
    }

    public void show() {
        if (listener != null) listener.onInterstitialShown();
    }

    public void destroy() {
        listener = null;
    }
}
