/*
 * Stand-in for the ad service's AdRequest: the real ad SDK is not part of this build, so a request carries
 * nothing and no ad is ever fetched.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
