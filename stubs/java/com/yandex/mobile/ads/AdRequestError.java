// Stand-in for the Yandex ads SDK's request error (an ad service, not rebuilt).
package com.yandex.mobile.ads;

public class AdRequestError {
}
