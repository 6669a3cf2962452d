/*
 * Wraps an Amazon AdLayout as a banner adapter. load creates a fixed 300x250 layout, attaches a
 * listener bound to the request and loads it with the network's targeting options. getView returns
 * that layout until destroy releases it and clears the field.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdSize;
import com.appodeal.ads.BannerAdRequest;
import com.appodeal.ads.BannerAdapter;
import com.appodeal.ads.networks.AmazonNetwork;

public class AmazonBanner extends BannerAdapter<AmazonNetwork, AmazonNetwork.RequestParams> {
    private AdLayout adLayout;

    public AmazonBanner(AmazonNetwork network) {
        super(network);
    }

    @Override
    public ViewGroup getView() {
        return adLayout;
    }

    @Override
    protected void load(final Activity activity, BannerAdRequest request, final AmazonNetwork.RequestParams networkParams, int eCPM) {
        // The size is fixed here; nothing in the request or params changes it.
        adLayout = new AdLayout(activity, AdSize.SIZE_300x250);
        final AmazonBannerListener listener = new AmazonBannerListener(request, this);
        adLayout.setListener(listener);
        // The FrameLayout params wrap content, so the layout is measured to its own size instead
        // of filling its parent.
        adLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        adLayout.loadAd(networkParams.targetingOptions);
    }

    @Override
    protected void destroy(Context activity) {
        // The null check makes destroy a no-op before any load or after an earlier destroy.
        if (adLayout != null) {
            adLayout.destroy();
            adLayout = null;
        }
    }
}
