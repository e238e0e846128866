package com.li.fayrouze;

import android.app.Activity;

/**
 * Runs a navigation action for ActivityLauncher: prepare() before, perform() to run it.
 */
final class LifecycleHelper {

    private LifecycleHelper() {
    }

    static void prepare() {
        // Nothing to get ready before an action yet.
    }

    static void perform(final Activity activity, final Runnable action) {
        action.run();
    }
}
