// Stand-in for the Amazon ads SDK's ad (an ad service, not rebuilt).
package com.amazon.device.ads;

public interface Ad {
}
