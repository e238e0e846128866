package com.li.fayrouze;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset of Audio72654's track info dialog. The horizontal scroll is
 * always reset to 0.
 */
final class ScrollRestoreRunnable implements Runnable {

    final Audio72654 activity;
    final ScrollView scrollView;

    ScrollRestoreRunnable(Audio72654 activity, ScrollView scrollView) {
        this.activity = activity;
        this.scrollView = scrollView;
    }

    public void run() {
        this.scrollView.scrollTo(0, this.activity.trackInfoScrollY);
    }

}
