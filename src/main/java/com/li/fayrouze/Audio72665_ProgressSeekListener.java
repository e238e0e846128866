/*
 * Turns seek bar drags into service seeks and keeps the elapsed-time label in step while the user
 * drags.
 */
package com.li.fayrouze;

import android.widget.SeekBar;

final class Audio72665_ProgressSeekListener
    implements SeekBar.OnSeekBarChangeListener
{
	final Audio72665 player;
	 
	Audio72665_ProgressSeekListener( Audio72665 audio72665 )
    {
		player = audio72665;
    }

    @Override
    public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
    {
        // setProgress calls from the progress updater arrive with fromUser false and are ignored,
        // so ticks never trigger a seek.
        if ( fromUser && player.audioService != null )
        {
            // When the service plays another list, no seek is sent, but the label still follows
            // the drag.
            if ( player.isPlayingPlaylist() )
            {
            	player.audioService.seekTo( progress );
            }
            player.setTimeCurrent( TimeFormatter.format( progress ) );
        }
    }

    @Override
    public final void onStartTrackingTouch( SeekBar seekBar )
    {
    }

    @Override
    public final void onStopTrackingTouch( SeekBar seekBar )
    {
    }
}
