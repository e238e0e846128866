/*
 * Scrolls the given view to x 0 and the activity's trackInfoScrollY, which is read at run time
 * rather than at construction.
 */
package com.li.fayrouze;

import android.widget.ScrollView;

final class ScrollRunnable implements Runnable {

    final Audio72649 player;
    final ScrollView scrollView;

    ScrollRunnable(Audio72649 player, ScrollView scrollView) {
        this.player = player;
        this.scrollView = scrollView;
    }

    public void run() {
        this.scrollView.scrollTo(0, this.player.trackInfoScrollY);
    }

}
