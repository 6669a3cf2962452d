// Stand-in for the Amazon ads SDK's interstitial (an ad service, not rebuilt): a load reports
// loaded and makes it ready; showing it dismisses it when closed.
package com.amazon.device.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
    private AdListener listener;
    private boolean ready;

    public InterstitialAd(Activity activity) {
    }

    public void setListener(AdListener listener) { this.listener = listener; }
    public boolean isReady() { return ready; }

    public boolean loadAd(AdTargetingOptions options) {
        ready = true;
        if (listener != null) listener.onAdLoaded(this, new AdProperties());
        return true;
    }

    public boolean showAd() {
        if (!ready) return false;
        ready = false;
        return true;
    }
}
