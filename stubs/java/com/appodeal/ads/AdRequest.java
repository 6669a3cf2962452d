// Stand-in for the ad SDK's ad request (the SDK is not rebuilt): one load of one ad type.
package com.appodeal.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    private final int segmentId;
    public final List<String> errors = new ArrayList<>();

    public AdRequest(int segmentId) {
        this.segmentId = segmentId;
    }

    public int getSegmentId() {
        return segmentId;
    }

    public void logError(Object adapter, String error, int code) {
        errors.add(adapter.getClass().getSimpleName() + " " + error + " " + code);
    }
}
