// Stand-in for the Facebook Audience Network SDK's error (an ad service, not rebuilt).
package com.facebook.ads;

public class AdError {
}
