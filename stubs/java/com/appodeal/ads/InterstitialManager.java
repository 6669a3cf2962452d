// Stand-in for the ad SDK's interstitial manager (the SDK is not rebuilt).
package com.appodeal.ads;

public class InterstitialManager {
    private static final AdCallback callback = new AdCallback();

    public static AdCallback getCallback() {
        return callback;
    }
}
