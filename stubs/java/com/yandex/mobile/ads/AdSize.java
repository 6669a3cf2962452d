// Stand-in for the Yandex ads SDK's ad size (an ad service, not rebuilt).
package com.yandex.mobile.ads;

public class AdSize {
    public static final AdSize BANNER_300x250 = new AdSize();
}
