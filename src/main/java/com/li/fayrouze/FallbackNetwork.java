package com.li.fayrouze;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * An ad network AdFallbackManager can fall back to. The lifecycle hooks do nothing unless a
 * network needs them.
 */
public abstract class FallbackNetwork {

    /** The manager that chose this network; set when it is chosen. */
    FallbackCallback owner;
    /** Set when the network is chosen. */
    boolean enabled;

    protected abstract boolean isAvailable();

    protected abstract boolean tryShowInView(Activity activity, View referencedView);

    public abstract boolean tryShowInGroup(Activity activity, ViewGroup adContainer, AdSlot adSlot);

    protected abstract int getPriority();

    public void onCreate(final Activity activity) {
    }

    public void onResume(final Activity activity) {
    }

    public void onPause(final Activity activity) {
    }
}
