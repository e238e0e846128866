package com.li.fayrouze;

import android.widget.ScrollView;

/**
 * Restores the scroll offset of Audio72666's track info view once the dialog has laid it out.
 */
final class ScrollToBottomRunnable
    implements Runnable
{
	final Audio72666 player;
    final ScrollView view;

    ScrollToBottomRunnable( Audio72666 audio72666, ScrollView scrollview )
    {
        player = audio72666;
        view = scrollview;
    }

    @Override
    public final void run()
    {
        // Restores the saved vertical offset. The horizontal offset is always 0.
        view.scrollTo( 0, player.trackInfoScrollY );
    }
}
