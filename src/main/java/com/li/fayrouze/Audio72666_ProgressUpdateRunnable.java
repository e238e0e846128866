/*
 * Copies the service's playback position to the seek bar and elapsed-time label, and reposts
 * itself every second while playback continues.
 */
package com.li.fayrouze;

final class Audio72666_ProgressUpdateRunnable
    implements Runnable
{
	final Audio72666 player;

    Audio72666_ProgressUpdateRunnable(Audio72666 audio72666)
    {
        player = audio72666;
    }

    @Override
    public final void run()
    {
        if ( player.audioService != null)
        {
            if ( player.seekBar != null)
            {
                int i = player.audioService.getCurrentPosition();
                // A position of -1 still goes to the bar unchanged, but the label shows 0:00
                // instead of a formatted value.
                if ( i != -1)
                {
                	player.seekBar.setProgress( i );
                	player.setCurrentTime( TimeFormatter.format( i ) );
                } else
                {
                	player.seekBar.setProgress( i );
                    player.setCurrentTime("0:00");
                }
                // The loop stops once playback stops or the service or seek bar is null. After
                // that, something else has to post progressUpdater again.
                if ( player.audioService.isPlaying())
                {
                    player.seekBar.postDelayed(player.progressUpdater, 1000L);
                }
            }
        }
    }
}
