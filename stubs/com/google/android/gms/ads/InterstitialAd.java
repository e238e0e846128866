package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's InterstitialAd (Google Mobile Ads), which no registry here serves. It
 * never loads an ad by itself and never shows one: a load request stays pending until a test
 * plays the SDK's part through {@link #getAdListener()}, and an ad counts as loaded only after
 * that test reports it with onAdLoaded.
 */
public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded;
    private boolean loadRequested;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                loaded = loadRequested;
                listener.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdFailedToLoad(errorCode);
            }
        };
    }

    /** The listener through which a test delivers the SDK's callbacks. */
    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd() {
        loadRequested = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows nothing here; a test closes the "shown" ad through the listener. */
    public void show() {
        loaded = false;
    }
}
