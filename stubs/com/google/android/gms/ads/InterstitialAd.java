// Stand-in for Google Mobile Ads' InterstitialAd: loadAd makes it loaded; show() on a loaded ad "shows and closes" it, posting onAdClosed.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private volatile boolean loaded;
    private volatile AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        post(true);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            post(false);
        }
    }

    // the listener is read when the callback runs, so one set after loadAd still hears it
    private void post(final boolean adLoaded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener l = listener;
            if (l != null && adLoaded) {
                l.onAdLoaded();
            } else if (l != null) {
                l.onAdClosed();
            }
        });
    }
}
