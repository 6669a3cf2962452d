// Stand-in for the ad SDK's manager callbacks (the SDK is not rebuilt): each event an adapter
// reports is kept in events and written to the log.
package com.appodeal.ads;

import java.util.ArrayList;
import java.util.List;

public class AdCallback {
    public final List<String> events = new ArrayList<>();

    private void record(String event, Object adapter) {
        String line = event + (adapter == null ? "" : " " + adapter.getClass().getSimpleName());
        events.add(line);
        android.util.Log.i("Appodeal", line);
    }

    public void onLoaded(AdRequest request, Object adapter) { record("onLoaded", adapter); }
    public void onLoadFailed(AdRequest request, Object adapter) { record("onLoadFailed", adapter); }
    public void onLoadError(AdRequest request, Object adapter, LoadingError error) { record("onLoadError " + error, adapter); }
    public void onShown(AdRequest request, Object adapter) { record("onShown", adapter); }
    public void onShowFailed(boolean notLoaded) { record("onShowFailed", null); }
    public void onClicked(AdRequest request, Object adapter) { record("onClicked", adapter); }
    public void onClosed(AdRequest request, Object adapter) { record("onClosed", adapter); }
}
