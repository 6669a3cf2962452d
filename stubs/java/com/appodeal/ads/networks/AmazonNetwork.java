// Stand-in for the ad SDK's Amazon network (the SDK is not rebuilt).
package com.appodeal.ads.networks;

import com.amazon.device.ads.AdTargetingOptions;

public class AmazonNetwork {
    public static class RequestParams {
        public AdTargetingOptions targetingOptions = new AdTargetingOptions();
    }
}
