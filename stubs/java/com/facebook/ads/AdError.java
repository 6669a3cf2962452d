// Stand-in for the Facebook Audience Network SDK's error (an ad service, not rebuilt).
package com.facebook.ads;

public class AdError {
    public int getErrorCode() { return 1001; }
    public String getErrorMessage() { return "No fill"; }
}
