package com.li.fayrouze;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Holds the ad SDK's interstitial: loads the next one and shows a loaded one before a navigation
 * action, which then runs when the ad is dismissed.
 */
final class InterstitialHelper extends InterstitialHelperBase {

    InterstitialAd interstitialAd;
    private final Context context;
    private boolean loading;
    private Runnable pendingAction;

    InterstitialHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Requests an ad unless one is loaded or on its way. */
    void loadNextAd() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdListener(new InterstitialAdListener(this));
        }
        if (!loading && !interstitialAd.isLoaded()) {
            loading = true;
            interstitialAd.loadAd();
        }
    }

    void onLoadComplete() {
        loading = false;
    }

    /**
     * Shows a loaded ad over the activity and keeps the action for its dismissal. Returns false,
     * showing nothing, when no ad is loaded.
     */
    boolean showAd(Activity activity, Runnable action) {
        if (interstitialAd == null || !interstitialAd.isLoaded()) {
            return false;
        }
        pendingAction = action;
        pauseAudioForAd(activity);
        interstitialAd.show();
        return true;
    }

    void onAdDismissed() {
        final Runnable action = pendingAction;
        pendingAction = null;
        if (action != null) {
            action.run();
        }
    }
}
