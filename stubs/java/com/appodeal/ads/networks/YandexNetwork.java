// Stand-in for the ad SDK's Yandex network (the SDK is not rebuilt).
package com.appodeal.ads.networks;

import com.yandex.mobile.ads.AdRequest;

public class YandexNetwork {
    public static class RequestParams {
        public String blockId;
        public AdRequest adRequest = new AdRequest();
    }
}
