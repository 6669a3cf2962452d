// Stand-in for the ad SDK's AdMob network (the SDK is not rebuilt).
package com.appodeal.ads.networks;

import com.google.android.gms.ads.AdRequest;

public class AdmobNetwork {
    public static class RequestParams {
        public String adUnitId;
        public AdRequest adRequest = new AdRequest();
    }
}
