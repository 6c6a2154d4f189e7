// Stand-in for Google Mobile Ads' AdListener: callers override onAdClosed() to hear when an ad closes.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdClosed() {
    }
}
