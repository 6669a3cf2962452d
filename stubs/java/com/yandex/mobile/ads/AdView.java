// Stand-in for the Yandex ads SDK's banner view (an ad service, not rebuilt): a load with its
// size set reports loaded; no network.
package com.yandex.mobile.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private AdEventListener listener;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setBlockId(String blockId) {}
    public void setAdSize(AdSize adSize) { this.adSize = adSize; }
    public void setAdEventListener(AdEventListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        if (adSize == null) throw new IllegalArgumentException("Ad size is not set");
        if (listener != null) listener.onAdLoaded();
    }

    public void destroy() {
        listener = null;
    }
}
