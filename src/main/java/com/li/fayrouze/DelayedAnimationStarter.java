/*
 * Runnable that starts a stored animation on a view, holding the view through a WeakReference so a
 * pending task does not keep it from being collected.
 */
package com.li.fayrouze;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class DelayedAnimationStarter implements Runnable {

    private final WeakReference viewRef;
    private final Animation animation;

    public DelayedAnimationStarter(final View view,
            final Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = (View) viewRef.get();
        final Animation animation = this.animation;
        // A cleared reference, a null animation or a GONE view skips the start; an INVISIBLE view
        // still animates.
        if (view != null && animation != null
                && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
