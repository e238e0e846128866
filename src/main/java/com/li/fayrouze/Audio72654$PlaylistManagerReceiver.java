/*
 * Installs the playlists that Audio72654_PlaylistManager produces, reacting to its loaded,
 * not-loaded, expanded and error broadcasts. The playlist itself does not travel in the intent. It
 * is read from the static Audio72654_PlaylistManager.getCurrentPlaylist, so the manager has to set
 * it before it broadcasts. A failed load calls expandPlaylist, and that expansion's EXPANDED
 * broadcast lands back here. Each new playlist gets the persisted repeat and shuffle modes.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72654$PlaylistManagerReceiver extends BroadcastReceiver
{

    final Audio72654 activity;

    public Audio72654$PlaylistManagerReceiver(Audio72654 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.li.fayrouze.Audio72654.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // Only hand the playlist to the service if it isn't playing another one
            boolean updateService = true;
            // updateService is computed before activity.playlist is replaced, so it compares the
            // service with the old playlist. It stays true only when the service exists and has no
            // playlist, or has the same one; this also keeps audioService non-null wherever
            // updateService is used.
            if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                updateService = false;
            // The modes come from shared preferences, so they override whatever the new playlist
            // carries.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();
            Playlist loadedPlaylist = Audio72654_PlaylistManager.getCurrentPlaylist();
            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListView(activity.getListView());
                activity.updateModeIndicators();
                // A loaded playlist is saved again. The expanded branch below skips this step
                // because expandPlaylist already asks the manager to save after expanding.
                activity.savePlaylist();
                if (updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                activity.updateSeekBar();
                // Blinking is restarted when the service is paused on this playlist, since
                // updateSeekBar does not start it.
                if (activity.audioService != null && activity.isPlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused)
                    activity.startBlinking();
            }
        } else
        if ("com.li.fayrouze.Audio72654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            activity.expandPlaylist();
        } else
        if ("com.li.fayrouze.Audio72654.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean updateService = true;
            if (activity.audioService == null || activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))
                updateService = false;
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder playOrder = activity.getShuffleMode();
            Playlist expandedPlaylist = Audio72654_PlaylistManager.getCurrentPlaylist();
            if (expandedPlaylist != null)
            {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(playOrder);
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListView(activity.getListView());
                activity.updateModeIndicators();
                if (updateService)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }
            // The refresh spinner started by expandPlaylist is cleared whether or not a playlist
            // came back.
            activity.hideRefreshing();
        } else
        if (!"com.li.fayrouze.Audio72654.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.li.fayrouze.Audio72654.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String status = intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.STATUS");
            if (status != null)
            {
                switch (PlaylistStatus.valueOf(status))
                {
                case ERROR_EXPANDING:
                    activity.hideRefreshing();
                    break;

                default:
                    break;
                }
            }
        }
    }
}
