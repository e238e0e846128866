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
    public final void onProgressChanged( SeekBar seekbar, int i, boolean flag )
    {
        // Only user drags act. Programmatic setProgress calls come with fromUser false and never
        // seek back.
        if ( flag && player.audioService != null )
        {
            // Outside playlist playback only the time label moves.
            if ( player.isPlayingPlaylist() )
            {
            	player.audioService.seekTo( i );
            }
            player.setCurrentTime( TimeFormatter.format( i ) );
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
