// Stand-in for the ad SDK's StartApp network (the SDK is not rebuilt).
package com.appodeal.ads.networks;

import android.app.Activity;

import com.startapp.android.publish.common.model.AdPreferences;

public class StartAppNetwork {
    public static class RequestParams {
        public String age;
    }

    public void applyPreferences(Activity activity, AdPreferences preferences, RequestParams params) {
        if (params.age != null) preferences.setAge(params.age);
    }
}
