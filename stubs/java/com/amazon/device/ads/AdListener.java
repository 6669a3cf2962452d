// Stand-in for the Amazon ads SDK's listener (an ad service, not rebuilt).
package com.amazon.device.ads;

public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties properties);
    void onAdFailedToLoad(Ad ad, AdError error);
    void onAdExpanded(Ad ad);
    void onAdCollapsed(Ad ad);
    void onAdDismissed(Ad ad);
}
