// Stand-in for the ad SDK's lifecycle registry (the SDK is not rebuilt): the host passes activity
// pauses and resumes to the registered listeners.
package com.appodeal.ads.utils.lifecycle;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public enum LifecycleRegistry {
    NotAd;

    private final List<ActivityLifecycleListener> listeners = new ArrayList<>();

    public void register(ActivityLifecycleListener listener) {
        listeners.add(listener);
    }

    public void unregister(ActivityLifecycleListener listener) {
        listeners.remove(listener);
    }

    public boolean isRegistered(ActivityLifecycleListener listener) {
        return listeners.contains(listener);
    }

    public void dispatchPaused(Activity activity) {
        for (ActivityLifecycleListener l : new ArrayList<>(listeners)) l.onActivityPaused(activity);
    }

    public void dispatchResumed(Activity activity) {
        for (ActivityLifecycleListener l : new ArrayList<>(listeners)) l.onActivityResumed(activity);
    }
}
