// Stand-in for the ad SDK's Facebook network (the SDK is not rebuilt).
package com.appodeal.ads.networks;

public class FacebookNetwork {
    public static class RequestParams {
        public String placementId;
    }
}
