// Stand-in for the ad SDK's entry point (an ad service, not rebuilt): keeps the banner's shown
// state and serves one plain native ad.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Appodeal {
    public static final int BANNER = 4;
    public static final int BANNER_BOTTOM = 8;
    public static final int NATIVE = 512;

    public static Context context;
    public static Activity activity;
    public static boolean bannerShown;

    public static void initialize(Activity activity, String appKey, int adTypes) {
        Appodeal.activity = activity;
        Appodeal.context = activity.getApplicationContext();
    }

    public static boolean show(Activity activity, int adType) {
        bannerShown = true;
        return true;
    }

    public static void hide(Activity activity, int adType) {
        bannerShown = false;
    }

    public static List<NativeAd> getNativeAds(int count) {
        List<NativeAd> ads = new ArrayList<>();
        for (int i = 0; i < count; i++) ads.add(new NativeAd("Реклама", "Пример рекламного объявления"));
        return ads;
    }
}
