/*
 * Wraps a MoPub banner view with auto-refresh turned off. It keeps the view's pause and resume
 * state in step with the activity through a lifecycle listener. resume registers that listener
 * once and resumes the view. pause and destroy unregister it, so activity events reach the network
 * only while the adapter is resumed.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.appodeal.ads.BannerAdRequest;
import com.appodeal.ads.BannerAdapter;
import com.appodeal.ads.networks.MopubNetwork;
import com.appodeal.ads.utils.lifecycle.ActivityLifecycleAdapter;
import com.appodeal.ads.utils.lifecycle.ActivityLifecycleListener;
import com.appodeal.ads.utils.lifecycle.LifecycleRegistry;
import com.mopub.mobileads.MoPubView;

public class MoPubBanner extends BannerAdapter<MopubNetwork, MopubNetwork.RequestParams> {
    private MoPubView moPubView;
    /**
     * The listener reads moPubView each time an event arrives, so it always acts on the view from
     * the latest load rather than one captured earlier.
     */
    private final ActivityLifecycleListener lifecycleCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public void onActivityPaused(Activity activity) {
            MoPubBanner.this.getNetwork().onPause(moPubView);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            MoPubBanner.this.getNetwork().onResume(activity, moPubView);
        }
    };

    @Override
    public void pause() {
        super.pause();
        // Unregistering before pausing keeps a later activity resume from resuming the view while
        // the adapter itself is paused.
        LifecycleRegistry.NotAd.unregister(lifecycleCallbacks);
        getNetwork().onPause(moPubView);
    }

    public MoPubBanner(MopubNetwork network) {
        super(network);
    }

    @Override
    public ViewGroup getView() {
        return moPubView;
    }

    @Override
    protected void load(Activity activity, BannerAdRequest request, MopubNetwork.RequestParams networkParams, int eCPM) {
        moPubView = new MoPubView(activity);
        moPubView.setAdUnitId(networkParams.adUnitId);
        // With auto-refresh off, a new ad appears only when load runs again.
        moPubView.setAutorefreshEnabled(false);
        moPubView.setBannerAdListener(new MoPubBannerListener(request, this));
        // The new view starts out paused and is resumed only through resume or the lifecycle
        // listener.
        getNetwork().onPause(moPubView);

        // Keywords and location are optional; a null value leaves the view's default untouched.
        if (networkParams.keywords != null) {
            moPubView.setKeywords(networkParams.keywords);
        }
        if (networkParams.location != null) {
            moPubView.setLocation(networkParams.location);
        }
        moPubView.loadAd();
    }

    @Override
    public void resume(Activity activity, BannerAdRequest request, boolean paused) {
        super.resume(activity, request, paused);
        // The registration check makes repeated resume calls register the listener and resume the
        // view only once. Because pause unregistered the listener, the next resume after a pause
        // passes this check again.
        if (!LifecycleRegistry.NotAd.isRegistered(lifecycleCallbacks)) {
            LifecycleRegistry.NotAd.register(lifecycleCallbacks);
            getNetwork().onResume(activity, moPubView);
        }
    }

    @Override
    protected void destroy(Context activity) {
        // The listener is unregistered first, so activity events arriving after destroy no longer
        // forward the released or null view to the network.
        LifecycleRegistry.NotAd.unregister(lifecycleCallbacks);
        if (moPubView != null) {
            moPubView.setBannerAdListener(null);
            moPubView.destroy();
            moPubView = null;
        }
    }
}
