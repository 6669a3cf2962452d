// Stand-in for the ad SDK's activity lifecycle listener (the SDK is not rebuilt).
package com.appodeal.ads.utils.lifecycle;

import android.app.Activity;

public interface ActivityLifecycleListener {
    void onActivityPaused(Activity activity);

    void onActivityResumed(Activity activity);
}
