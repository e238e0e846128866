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
    public final void onProgressChanged( SeekBar seekbar, int i, boolean flag )
    {
        // Only user drags act. The updater's own setProgress calls arrive with fromUser false and
        // never seek back.
        if ( flag && player.audioService != null )
        {
            // Outside playlist playback only the time label moves.
            if ( player.isPlayingPlaylist() )
            {
            	player.audioService.seekTo( i );
            }
            player.setTimeCurrent( TimeFormatter.format( i ) );
        }
    }

    @Override
    public final void onStartTrackingTouch( SeekBar seekbar )
    {
    }

    @Override
    public final void onStopTrackingTouch( SeekBar seekbar )
    {
    }
}
