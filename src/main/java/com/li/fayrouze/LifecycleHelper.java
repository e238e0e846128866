package com.li.fayrouze;

import android.app.Activity;

/**
 * The interstitial gate before a navigation action of ActivityLauncher: prepare() asks for the
 * next ad; perform() shows a loaded ad first and runs the action when it is dismissed, or runs it
 * at once when none is loaded.
 */
final class LifecycleHelper {

    static InterstitialHelper helper;

    private LifecycleHelper() {
    }

    static void prepare() {
        if (helper != null) {
            helper.loadNextAd();
        }
    }

    static void perform(final Activity activity, final Runnable action) {
        if (helper == null) {
            helper = new InterstitialHelper(activity);
        }
        if (!helper.showAd(activity, action)) {
            action.run();
        }
    }
}
