// Stand-in for the ad SDK's display helper (the SDK is not rebuilt).
package com.appodeal.ads;

import android.content.Context;

public class DisplayUtils {
    public static float getScreenDensity(Context context) {
        return context == null ? 1f : context.getResources().getDisplayMetrics().density;
    }
}
