// Stand-in for the ad SDK's MRAID view (a renderer, not rebuilt): holds the markup as text and
// tells its listener when it has loaded and been shown.
package com.appodeal.iab.mraid;

import android.content.Context;
import android.widget.FrameLayout;

public class MRAIDView extends FrameLayout {
    public interface Listener {
        void mraidViewLoaded(MRAIDView view);

        void mraidViewShown(MRAIDView view);
    }

    private final String markup;
    private final Listener listener;
    private String segment, placement;

    public MRAIDView(Context context, String baseUrl, String markup, int width, int height, Listener listener) {
        super(context);
        this.markup = markup;
        this.listener = listener;
    }

    public String getMarkup() { return markup; }

    public void load() {
        listener.mraidViewLoaded(this);
    }

    public void show() {
        listener.mraidViewShown(this);
    }

    public void setSegmentAndPlacement(String segment, String placement) {
        this.segment = segment;
        this.placement = placement;
    }

    public void trackAppodealXFinish() {
    }

    public void destroy() {
        removeAllViews();
    }
}
