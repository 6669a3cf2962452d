// Stand-in for the ad SDK's log (the SDK is not rebuilt).
package com.appodeal.ads.utils;

public class Log {
    public static void log(Throwable throwable) {
        android.util.Log.w("Appodeal", throwable);
    }
}
