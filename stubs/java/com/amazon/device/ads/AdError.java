// Stand-in for the Amazon ads SDK's error (an ad service, not rebuilt).
package com.amazon.device.ads;

public class AdError {
}
