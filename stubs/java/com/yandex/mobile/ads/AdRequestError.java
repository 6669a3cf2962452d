// Stand-in for the Yandex ads SDK's request error (an ad service, not rebuilt).
package com.yandex.mobile.ads;

public class AdRequestError {
    public int getCode() { return 4; }
    public String getDescription() { return "no fill"; }
}
