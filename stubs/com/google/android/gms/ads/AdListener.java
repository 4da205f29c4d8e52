// Stand-in for Google Mobile Ads' AdListener: ad events, on the main thread; override what you need.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
