/*
 * Toggles the current-time view of Audio72649 between visible and invisible, one step per run,
 * driven by the activity's blinkVisible flag.
 */
package com.li.fayrouze;

import android.view.View;

final class BlinkRunnable implements Runnable {

    final Audio72649 activity;

    BlinkRunnable(Audio72649 activity) {
        this.activity = activity;
    }

    public void run() {

        final View v = this.activity.currentTimeView;

        // With no view, the flag is not flipped either.
        if (v != null) {

            if (this.activity.blinkVisible) {
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.INVISIBLE);
            }

            this.activity.blinkVisible = !this.activity.blinkVisible;

        }

    }

}
