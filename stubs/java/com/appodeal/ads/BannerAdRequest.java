// Stand-in for the ad SDK's banner request (the SDK is not rebuilt).
package com.appodeal.ads;

public class BannerAdRequest extends AdRequest {
    public BannerAdRequest(int segmentId) {
        super(segmentId);
    }
}
