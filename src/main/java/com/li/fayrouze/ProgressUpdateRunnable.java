/*
 * Copies the service's playback position to the seek bar and elapsed-time label of the Audio72665
 * screen, and reposts itself every second while playback continues.
 */
package com.li.fayrouze;

final class ProgressUpdateRunnable
    implements Runnable
{
	final Audio72665 player;

    ProgressUpdateRunnable(Audio72665 audio72665)
    {
        player = audio72665;
    }

    @Override
    public final void run()
    {
        if ( player.audioService != null)
        {
            if ( player.seekBar != null)
            {
                int i = player.audioService.getCurrentPosition();
                // A position of -1 is still passed to the bar unchanged, but the label shows 0:00
                // instead of a formatted value.
                if ( i != -1)
                {
                	player.seekBar.setProgress( i );
                	player.setTimeCurrent( TimeFormatter.format( i ) );
                } else
                {
                	player.seekBar.setProgress( i );
                    player.setTimeCurrent("0:00");
                }
                // The loop ends once playback stops or the service or seek bar is null. After
                // that, something else must post progressUpdater again.
                if ( player.audioService.isPlaying())
                {
                    player.seekBar.postDelayed(player.progressUpdater, 1000L);
                }
            }
        }
    }
}
