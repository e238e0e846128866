package com.li.fayrouze;

import android.app.Activity;

/**
 * Stand-in for the analytics service that tracks which screens are shown, which cannot be had
 * here. It records and sends nothing.
 */
public final class StatsTracker {

    private StatsTracker() {
    }

    public static void trackScreen(final Activity activity) {
    }
}
