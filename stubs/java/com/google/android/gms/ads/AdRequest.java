// Stand-in for the AdMob SDK's request (an ad service, not rebuilt).
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;
}
