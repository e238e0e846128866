package com.li.fayrouze;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the fallback network that wraps the LeadBolt SDK, which cannot be had here. It is never
 * available and shows nothing: every show attempt returns false, and its priority is 0.
 */
public final class LeadBoltNetwork extends FallbackNetwork {

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean tryShowInView(final Activity activity,
                                          final View referencedView) {
        return false;
    }

    @Override
    public final boolean tryShowInGroup(final Activity activity,
                                        final ViewGroup adContainer, final AdSlot adSlot) {
        return false;
    }

    @Override
    protected final int getPriority() {
        return 0;
    }
}
