// Stand-in for the Amazon ads SDK's ad size (an ad service, not rebuilt).
package com.amazon.device.ads;

public class AdSize {
    public static final AdSize SIZE_300x250 = new AdSize();
}
