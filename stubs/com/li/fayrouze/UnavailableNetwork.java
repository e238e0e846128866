package com.li.fayrouze;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * The shared body of the stand-ins for the fallback ad networks whose SDKs cannot be had here. It
 * is never available and shows nothing: every show attempt returns false, and its priority is 0.
 */
abstract class UnavailableNetwork extends FallbackNetwork {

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
