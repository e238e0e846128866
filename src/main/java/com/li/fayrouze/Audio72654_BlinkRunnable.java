package com.li.fayrouze;

import android.view.View;

final class Audio72654_BlinkRunnable implements Runnable {

    final Audio72654 activity;

    Audio72654_BlinkRunnable(Audio72654 activity) {
        this.activity = activity;
    }

    /**
     * Each run applies blinkVisible and then flips it, so repeated runs alternate the time label
     * between shown and hidden.
     */
    public void run() {

        final View v = this.activity.timeCurrentView;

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
