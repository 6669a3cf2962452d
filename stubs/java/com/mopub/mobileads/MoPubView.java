// Stand-in for the MoPub SDK's banner view (an ad service, not rebuilt): a load reports loaded;
// pause and resume are counted so the host can see them.
package com.mopub.mobileads;

import android.content.Context;
import android.location.Location;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout {
    public interface BannerAdListener {
        void onBannerLoaded(MoPubView banner);
        void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
        void onBannerClicked(MoPubView banner);
        void onBannerExpanded(MoPubView banner);
        void onBannerCollapsed(MoPubView banner);
    }

    private BannerAdListener listener;
    public int pauses, resumes;

    public MoPubView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {}
    public void setAutorefreshEnabled(boolean enabled) {}
    public void setKeywords(String keywords) {}
    public void setLocation(Location location) {}
    public void setBannerAdListener(BannerAdListener listener) { this.listener = listener; }

    public void loadAd() {
        if (listener != null) listener.onBannerLoaded(this);
    }

    public void pause() { pauses++; }
    public void resume() { resumes++; }

    public void destroy() {
        listener = null;
    }
}
