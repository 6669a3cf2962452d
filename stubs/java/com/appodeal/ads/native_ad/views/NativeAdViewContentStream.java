// Stand-in for the ad SDK's native ad view (an ad service, not rebuilt): shows the ad's title
// and text.
package com.appodeal.ads.native_ad.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.appodeal.ads.NativeAd;

public class NativeAdViewContentStream extends TextView {
    public NativeAdViewContentStream(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNativeAd(NativeAd ad) {
        setText(ad.getTitle() + "\n" + ad.getDescription());
    }
}
