// Stand-in for the ad SDK's MoPub network (the SDK is not rebuilt): pauses and resumes the view.
package com.appodeal.ads.networks;

import android.app.Activity;
import android.location.Location;

import com.mopub.mobileads.MoPubView;

public class MopubNetwork {
    public static class RequestParams {
        public String adUnitId;
        public String keywords;
        public Location location;
    }

    public void onPause(MoPubView view) {
        if (view != null) view.pause();
    }

    public void onResume(Activity activity, MoPubView view) {
        if (view != null) view.resume();
    }
}
