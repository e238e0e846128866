/*
 * Binds the Audio72666 screen to the playback service. On connect it stores the service, refreshes
 * the seek bar, reconciles this screen's playlist with the service's and refreshes the indicators.
 * serviceConnected mirrors the connection state, and the playlist step runs only when this screen
 * has a playlist.
 */
package com.li.fayrouze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio72666_PlayerServiceConnection
    implements ServiceConnection
{
	final Audio72666 player;

    Audio72666_PlayerServiceConnection(Audio72666 audio72666)
    {
    	player = audio72666;
    }

    @Override
    public final void onServiceConnected( ComponentName componentname, IBinder ibinder )
    {
    	player.audioService = ( AudioService ) ( ( ServiceBinder ) ibinder ).getService();
    	player.serviceConnected = true;
        player.refreshSeekBar();
        // Only a Paused state starts the time label blinking on connect.
        if ( player.audioService.getState() == PlaybackState.Paused )
        {
            player.startTimeBlink();
        }
        if ( player.playlist != null && player.audioService != null )
        {
            Playlist playlist = player.audioService.getPlaylist();
            // A missing or empty service playlist is replaced by this screen's playlist.
            if ( playlist == null || playlist.size() == 0 )
            {
            	player.audioService.setPlaylist( player.playlist );
            	player.audioService.syncPlaylist();
            } else
            if ( player.playlist.isSamePlaylist( playlist ) )
            {
            	player.playlist = playlist;
            	player.audioService.syncPlaylist();
                PlaylistAdapter playlistadapter = ( PlaylistAdapter ) player.getListAdapter();
                if ( playlistadapter != null )
                {
                    playlistadapter.setPlaylist( playlist );
                }
            }
            // When needsInitialLoad is set, the list adapter is bound here, after the playlist has
            // been settled.
            if ( player.needsInitialLoad )
            {
                player.bindListAdapter( player.getListView() );
            }
        }
        player.refreshIndicators();
    }

    @Override
    public final void onServiceDisconnected( ComponentName componentname )
    {
    	player.serviceConnected = false;
    }
}
