// Stand-in for the ad SDK's interstitial request (the SDK is not rebuilt).
package com.appodeal.ads;

public class InterstitialAdRequest extends AdRequest {
    public InterstitialAdRequest(int segmentId) {
        super(segmentId);
    }
}
