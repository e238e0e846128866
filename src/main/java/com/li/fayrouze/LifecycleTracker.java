package com.li.fayrouze;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * The screens' lifecycle hook: forwards create, resume and pause to the fallback ad networks.
 * The other steps have nothing to forward.
 */
public final class LifecycleTracker {

    private LifecycleTracker() {
    }

    /**
     * contentLayout is the screen's space for a banner; no banner network can be had here, so it
     * stays as the layout gives it.
     */
    public static void onCreate(final Activity activity, final LinearLayout contentLayout) {
        AdFallbackManager.onCreateNetworks(activity);
    }

    public static void onStart(final Activity activity) {
    }

    public static void onResume(final Activity activity) {
        AdFallbackManager.onResumeNetworks(activity);
    }

    public static void onPause(final Activity activity) {
        AdFallbackManager.onPauseNetworks(activity);
    }

    public static void onStop(final Activity activity) {
    }

    public static void onDestroy(final Activity activity) {
    }

    public static void onRestart() {
    }

    public static void onBackPressed(final Activity activity) {
    }
}
