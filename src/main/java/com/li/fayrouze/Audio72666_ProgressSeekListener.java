package com.li.fayrouze;

import android.widget.SeekBar;

final class Audio72666_ProgressSeekListener
    implements SeekBar.OnSeekBarChangeListener
{
	final Audio72666 player;
	 
	Audio72666_ProgressSeekListener( Audio72666 audio72666 )
    {
		player = audio72666;
    }

    @Override
    public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
    {
        // Progress set by the updater arrives with fromUser false and is ignored, so ticks never
        // trigger a seek.
        if ( fromUser && player.audioService != null )
        {
            // When the service plays another list, no seek is sent, but the label still follows
            // the drag.
            if ( player.isPlayingPlaylist() )
            {
            	player.audioService.seekTo( progress );
            }
            player.setCurrentTime( TimeFormatter.format( progress ) );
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
