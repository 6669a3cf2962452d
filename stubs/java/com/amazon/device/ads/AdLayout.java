// Stand-in for the Amazon ads SDK's banner view (an ad service, not rebuilt): a load reports
// loaded; no network.
package com.amazon.device.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private AdListener listener;

    public AdLayout(Activity activity, AdSize size) {
        super(activity);
    }

    public void setListener(AdListener listener) { this.listener = listener; }

    public boolean loadAd(AdTargetingOptions options) {
        if (listener != null) listener.onAdLoaded(this, new AdProperties());
        return true;
    }

    public void destroy() {
        listener = null;
    }
}
