// Stand-in for the Facebook Audience Network SDK's interstitial (an ad service, not rebuilt): a
// load reports loaded, a show reports displayed; invalidate() marks a loaded ad as stale.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;
    private boolean loaded, invalidated;

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) { this.listener = listener; }
    public boolean isAdLoaded() { return loaded; }
    public boolean isAdInvalidated() { return invalidated; }
    public void invalidate() { invalidated = true; }

    public void loadAd() {
        loaded = true;
        invalidated = false;
        if (listener != null) listener.onAdLoaded(this);
    }

    public boolean show() {
        if (listener != null) listener.onInterstitialDisplayed(this);
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
