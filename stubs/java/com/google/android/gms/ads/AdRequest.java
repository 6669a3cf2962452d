// Stand-in for the AdMob SDK's request (an ad service, not rebuilt).
package com.google.android.gms.ads;

public class AdRequest {
}
