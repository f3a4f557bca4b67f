/*
 * Stand-in for the ad service's banner view: an empty frame that can be inflated from a layout; it loads and
 * shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Frees nothing, unlike the SDK view.
     */
    public void destroy() {
    }
}
