// Stand-in for the ad SDK's empty lifecycle listener (the SDK is not rebuilt).
package com.appodeal.ads.utils.lifecycle;

import android.app.Activity;

public class ActivityLifecycleAdapter implements ActivityLifecycleListener {
    public void onActivityPaused(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }
}
