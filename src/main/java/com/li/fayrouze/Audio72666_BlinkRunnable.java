package com.li.fayrouze;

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
            // Here trackInfoLoading only holds the blink phase. Flipped each run, it toggles the
            // label between VISIBLE (0) and INVISIBLE (4).
            if ( player.trackInfoLoading )
            {
            	player.currentTimeView.setVisibility( 0 );
            } else
            {
            	player.currentTimeView.setVisibility( 4 );
            }
            player.trackInfoLoading=!player.trackInfoLoading;
        }
    }
}
