// Stand-in for the ad SDK's banner adapter base (the SDK is not rebuilt).
package com.appodeal.ads;

import android.app.Activity;
import android.view.ViewGroup;

public abstract class BannerAdapter<N, P> extends AdapterBase<N, P, BannerAdRequest> {
    protected BannerAdapter(N network) {
        super(network);
    }

    public abstract ViewGroup getView();

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public void pause() {
    }

    public void resume(Activity activity, BannerAdRequest request, boolean paused) {
    }
}
