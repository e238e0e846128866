package com.li.fayrouze;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the view a fallback network shows its ad in.
 */
final class ViewFinder {

    private ViewFinder() {
    }

    /**
     * The slot is the referenced group's child at the network's priority, or null when there is
     * no such child.
     */
    static View findSlot(final View referencedView, final int priority) {
        if (referencedView instanceof ViewGroup && priority >= 0
                && priority < ((ViewGroup)referencedView).getChildCount()) {
            return ((ViewGroup)referencedView).getChildAt(priority);
        }
        return null;
    }
}
