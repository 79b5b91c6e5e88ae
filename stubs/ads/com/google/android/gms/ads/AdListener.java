/*
 * Stand-in for the Google Mobile Ads AdListener (play-services-ads is not served): the two
 * callbacks that the app overrides.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
