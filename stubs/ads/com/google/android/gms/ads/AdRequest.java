/*
 * Stand-in for the Google Mobile Ads AdRequest (play-services-ads is not served): the Builder
 * that the app builds it with, nothing more.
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
