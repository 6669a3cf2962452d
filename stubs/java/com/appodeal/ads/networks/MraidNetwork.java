// Stand-in for the ad SDK's MRAID network (the SDK is not rebuilt).
package com.appodeal.ads.networks;

import android.content.Context;

public class MraidNetwork {
    public interface Tracker {
        void track(Context context);
    }

    public static class RequestParams {
        public String markup, url, baseUrl, creativeId;
        public int width, height, orientation, closeTime, skipDelay;
        public boolean preload;
        public Tracker tracker;
    }
}
