package com.bramerel.collage.musically.grid.picker;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.InterstitialAd;

public class EventTracker {

    private static final String TAG = "EventTracker";

    // Each tracked action is also a point where a loaded interstitial is shown.
    public static void track(InterstitialAd interstitialAd, Activity activity, String event) {
        // Logged at debug level, prefixed with the calling activity's class name.
        Log.d(TAG, activity.getClass().getSimpleName() + ": " + event);
        // Without a loaded ad the call only logs. interstitialAd must not be null.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }
}
