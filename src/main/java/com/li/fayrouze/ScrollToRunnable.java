/*
 * Scrolls a view to the saved trackInfoScrollY offset with x fixed at 0. The offset is read when
 * run, not when constructed.
 */
package com.li.fayrouze;

import android.widget.ScrollView;

final class ScrollToRunnable
    implements Runnable
{
	final Audio72665 player;
    final ScrollView view;

    ScrollToRunnable( Audio72665 audio72665, ScrollView scrollview )
    {
        player = audio72665;
        view = scrollview;
    }

    @Override
    public final void run()
    {
        view.scrollTo( 0, player.trackInfoScrollY );
    }
}
