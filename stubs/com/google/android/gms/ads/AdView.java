// Stand-in for Google Mobile Ads' AdView: a banner that shows "Ad" on a yellow background once an ad is loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
    private boolean loaded;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        setText("Ad");
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.YELLOW);
    }

    public void destroy() {
        loaded = false;
        setText("");
        setBackgroundColor(Color.TRANSPARENT);
    }

    /** Host-visible: whether a banner is showing. */
    public boolean isLoaded() {
        return loaded;
    }
}
