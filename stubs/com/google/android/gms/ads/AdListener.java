package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's AdListener (Google Mobile Ads), which no registry here serves: the
 * callbacks the SDK makes on an ad's events. Nothing calls them but a test playing the SDK's part.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
