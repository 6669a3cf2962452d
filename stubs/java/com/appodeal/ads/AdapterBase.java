// Stand-in for the ad SDK's adapter base (the SDK is not rebuilt): holds the network and the
// creative id; the host calls load, destroy, pause and resume.
package com.appodeal.ads;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.utils.DecodedResponse;

public abstract class AdapterBase<N, P, R> {
    private final N network;
    private String creativeId;

    protected AdapterBase(N network) {
        this.network = network;
    }

    public N getNetwork() {
        return network;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    protected void applyResponse(DecodedResponse response) {
    }

    protected abstract void load(Activity activity, R request, P params, int eCPM);

    protected void destroy(Context context) {
    }

    public void onFinish() {
    }
}
