// Stand-in for the StartApp SDK's display listener (an ad service, not rebuilt).
package com.startapp.android.publish.adsCommon.adListeners;

import com.startapp.android.publish.adsCommon.Ad;

public interface AdDisplayListener {
    void adDisplayed(Ad ad);
    void adHidden(Ad ad);
    void adClicked(Ad ad);
    void adNotDisplayed(Ad ad);
}
