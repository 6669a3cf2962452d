// Stand-in for the Amazon ads SDK's ad properties (an ad service, not rebuilt).
package com.amazon.device.ads;

public class AdProperties {
}
