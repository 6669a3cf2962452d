// Stand-in for the Flurry analytics SDK (not served): each event is kept in events and written to
// the log.
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    public static final List<String> events = new ArrayList<>();

    public static void logEvent(String event) {
        logEvent(event, null);
    }

    public static void logEvent(String event, Map<String, String> params) {
        String line = params == null ? event : event + " " + params;
        synchronized (events) {
            events.add(line);
        }
        System.out.println("FlurryAgent: " + line);
    }
}
