// Stand-in for the Facebook Audience Network SDK's ad size (an ad service, not rebuilt).
package com.facebook.ads;

public class AdSize {
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize();
}
