/*
 * Applies the playlist manager service's results to the activity. A load and an expansion both
 * take the playlist the manager published statically, impose the repeat and shuffle modes saved in
 * preferences, hand it to the playback service and the list, and refresh both indicators; a load
 * also saves it back and restarts the paused blink, while an expansion always clears the refresh
 * spinner. A failed load calls expandPlaylist, whose outcome is handled by the PLAYLIST_EXPANDED
 * or ERROR branches here. Of the error statuses, only ERROR_EXPANDING changes anything.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72665$PlaylistManagerReceiver extends BroadcastReceiver {
    final Audio72665 activity;

    public Audio72665$PlaylistManagerReceiver(Audio72665 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.li.fayrouze.Audio72665.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before activity.playlist is replaced, so it compares the service's playlist
            // with the activity's previous one: true when the service is bound and either holds no
            // playlist or holds the same playlist.
            boolean needsSync = activity.audioService != null;
            if (needsSync) {
                needsSync = activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
            }

            // Modes are read from preferences first, so the user's saved choices override whatever
            // modes the loaded playlist carried.
            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();

            // The manager's result comes through a static field; a null result leaves the
            // activity's playlist and views untouched.
            Playlist playlist = Audio72665_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);

                // Lets the service keep its current track and playback state in the new playlist
                // before the list is rebuilt around it.
                activity.syncServicePlaylist(activity.playlist);
                activity.updateListView(activity.getListView());

                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                // Writes the loaded playlist, now carrying the saved modes, back through the
                // manager's SAVE action.
                activity.savePlaylist();

                // Only a service that had no playlist or the same one is pointed at the new
                // object; a service holding some other playlist keeps it.
                if (needsSync) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
                activity.updateSeekBar();

                if (activity.audioService != null) {
                    // After updateSeekBar, a paused service makes the elapsed time blink.
                    if (activity.isPlayingPlaylist() && activity.audioService.getState() == PlaybackState.Paused) {
                        if (activity.progressHelper != null) {
                            activity.progressHelper.start();
                        }
                    }
                }

            }
        } else if ("com.li.fayrouze.Audio72665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With nothing saved to load, the playlist is built and expanded from the resource
            // arrays instead.
            activity.expandPlaylist();
        } else if ("com.li.fayrouze.Audio72665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.li.fayrouze.Audio72665.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same check as the load branch, again taken before activity.playlist changes.
            boolean needsSync = activity.audioService != null;
            if (needsSync) {
                needsSync = activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().isSamePlaylist(activity.playlist);
            }

            RepeatMode repeatMode = activity.getRepeatMode();
            PlayOrder shuffleMode = activity.getShuffleMode();

            Playlist playlist = Audio72665_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                activity.playlist = playlist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlayOrder(shuffleMode);

                activity.syncServicePlaylist(activity.playlist);
                activity.updateListView(activity.getListView());

                activity.updateShuffleIndicator(activity.getShuffleMode());
                activity.updateRepeatIndicator(activity.getRepeatMode());

                if (needsSync) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.syncPlaylist();
                }
            }
            // Runs even when the manager published no playlist, so the spinner started by
            // expandPlaylist ends on this broadcast either way.
            activity.hideProgressIndicator();
        } else if ("com.li.fayrouze.Audio72665.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.STATUS");
            if (statusName != null) {
                // valueOf throws for a status name that is not a PlaylistStatus constant; a
                // missing extra is skipped by the null check above.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                case ERROR_EXPANDING:
                    // dismiss the progress indicator when expanding failed
                    activity.hideProgressIndicator();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
