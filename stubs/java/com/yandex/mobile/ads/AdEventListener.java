// Stand-in for the Yandex ads SDK's banner listener (an ad service, not rebuilt).
package com.yandex.mobile.ads;

public abstract class AdEventListener {
    public void onAdLoaded() {}
    public void onAdFailedToLoad(AdRequestError error) {}
    public void onAdOpened() {}
    public void onAdClosed() {}
    public void onAdLeftApplication() {}
}
