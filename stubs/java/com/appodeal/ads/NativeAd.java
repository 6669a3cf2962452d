// Stand-in for the ad SDK's native ad (an ad service, not rebuilt).
package com.appodeal.ads;

public class NativeAd {
    private final String title, description;

    public NativeAd(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() { return title; }
    public String getDescription() { return description; }
}
