// Stand-in for the Yandex ads SDK's interstitial listener (an ad service, not rebuilt).
package com.yandex.mobile.ads;

public interface InterstitialEventListener {
    void onInterstitialLoaded();
    void onInterstitialFailedToLoad(AdRequestError error);
    void onInterstitialShown();
    void onInterstitialDismissed();
    void onAdLeftApplication();
    void onAdOpened();
}
