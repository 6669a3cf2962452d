// Stand-in for the ad SDK's placement (the SDK is not rebuilt).
package com.appodeal.ads.placements;

public class Placement {
    private final int id;

    public Placement(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
