/*
 * Each run shows or hides the current-time label by blinkVisible and then flips it, so repeated
 * runs blink the label.
 */
package com.li.fayrouze;

import android.view.View;

final class Audio72666_BlinkRunnable
    implements Runnable
{
	final Audio72666 player;

	Audio72666_BlinkRunnable( Audio72666 audio72666 )
    {
		player = audio72666;
    }

    @Override
    public final void run()
    {
        if ( player.currentTimeView != null )
        {
            // Flipped each run, blinkVisible toggles the label between VISIBLE and INVISIBLE.
            if ( player.blinkVisible )
            {
            	player.currentTimeView.setVisibility( View.VISIBLE );
            } else
            {
            	player.currentTimeView.setVisibility( View.INVISIBLE );
            }
            // The flip happens only when the label exists, so a null label leaves blinkVisible
            // unchanged.
            player.blinkVisible=!player.blinkVisible;
        }
    }
}
