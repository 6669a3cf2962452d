// Stand-in for the StartApp SDK's ad (an ad service, not rebuilt): a load reports received and
// makes it ready; a show reports displayed.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener;
import com.startapp.android.publish.common.model.AdPreferences;

public class StartAppAd implements Ad {
    public enum AdMode { AUTOMATIC, FULLPAGE, OFFERWALL, REWARDED_VIDEO }

    private boolean ready;

    public StartAppAd(Context context) {
    }

    public boolean isReady() { return ready; }

    public boolean loadAd(AdMode mode, AdPreferences preferences, AdEventListener listener) {
        ready = true;
        if (listener != null) listener.onReceiveAd(this);
        return true;
    }

    public boolean showAd(AdDisplayListener listener) {
        if (!ready) {
            if (listener != null) listener.adNotDisplayed(this);
            return false;
        }
        ready = false;
        if (listener != null) listener.adDisplayed(this);
        return true;
    }
}
