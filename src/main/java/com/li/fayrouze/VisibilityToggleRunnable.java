/*
 * Each run shows or hides the owner's time view according to blinkVisible and then flips the flag,
 * so repeated runs make the view blink.
 */
package com.li.fayrouze;

import android.view.View;

final class VisibilityToggleRunnable implements Runnable {

    final Audio72647 owner;

    VisibilityToggleRunnable(final Audio72647 c) {
        owner = c;
    }

    @Override
    public final void run() {
        // Without a time view the flag is left unchanged.
        if (owner.currentTimeView != null) {
            if (owner.blinkVisible) {
                owner.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                owner.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // invert flag after change in visibility state
            owner.blinkVisible = !owner.blinkVisible;
        }
    }
}
