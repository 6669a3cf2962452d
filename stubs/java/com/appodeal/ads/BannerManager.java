// Stand-in for the ad SDK's banner manager (the SDK is not rebuilt): one controller, one callback.
package com.appodeal.ads;

import com.appodeal.ads.placements.Placement;

import java.util.ArrayList;
import java.util.List;

public class BannerManager {
    private static final AdCallback callback = new AdCallback();
    private static final Controller controller = new Controller();

    public static AdCallback getCallback() {
        return callback;
    }

    public static Controller getController() {
        return controller;
    }

    public static class Controller {
        private final List<AdRequest> requests = new ArrayList<>();
        private Placement placement;

        public List<AdRequest> getRequests() {
            return requests;
        }

        public AdRequest getLastRequest() {
            return requests.isEmpty() ? null : requests.get(requests.size() - 1);
        }

        public Placement getPlacement() {
            return placement;
        }
    }
}
