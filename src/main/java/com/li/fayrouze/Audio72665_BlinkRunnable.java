package com.li.fayrouze;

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
            // Each run flips the label between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps the
            // layout space, so nothing shifts.
            if ( player.loadingFlag )
            {
            	player.timeCurrent.setVisibility( 0 );
            } else
            {
            	player.timeCurrent.setVisibility( 4 );
            }
            player.loadingFlag = !player.loadingFlag;
        }
    }
}
