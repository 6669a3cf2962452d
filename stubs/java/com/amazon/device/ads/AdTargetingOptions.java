// Stand-in for the Amazon ads SDK's targeting options (an ad service, not rebuilt).
package com.amazon.device.ads;

import java.util.HashMap;
import java.util.Map;

public class AdTargetingOptions {
    public final Map<String, String> advanced = new HashMap<>();

    public AdTargetingOptions setAdvancedOption(String key, String value) {
        advanced.put(key, value);
        return this;
    }
}
