package com.li.fayrouze;

import android.view.View;

final class Audio72665_BlinkRunnable
    implements Runnable
{
	final Audio72665 player;

	Audio72665_BlinkRunnable( Audio72665 audio72665 )
    {
		player = audio72665;
    }

    @Override
    public final void run()
    {
        if ( player.timeCurrent != null )
        {
            // Each run flips the label between VISIBLE and INVISIBLE. INVISIBLE keeps the
            // layout space, so nothing shifts.
            if ( player.blinkVisible )
            {
            	player.timeCurrent.setVisibility( View.VISIBLE );
            } else
            {
            	player.timeCurrent.setVisibility( View.INVISIBLE );
            }
            player.blinkVisible = !player.blinkVisible;
        }
    }
}
