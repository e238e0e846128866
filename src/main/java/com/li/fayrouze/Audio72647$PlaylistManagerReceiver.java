/*
 * Reacts to Audio72647_PlaylistManager's broadcasts for the owning Audio72647. A loaded or
 * expanded playlist, taken from the manager's static getPlaylist, replaces the owner's list and
 * gets the saved repeat mode and play order. It is then handed to the playback service and shown
 * through the list adapter. A PLAYLIST_NOT_LOADED answer starts an expansion, whose
 * PLAYLIST_EXPANDED answer comes back here and hides the progress spinner, as does an ERROR
 * carrying ERROR_EXPANDING. PLAYLIST_SAVED is received but changes nothing.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio72647$PlaylistManagerReceiver
extends BroadcastReceiver {
    final Audio72647 owner;

    public Audio72647$PlaylistManagerReceiver(Audio72647 audio72647) {
        this.owner = audio72647;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // sameTracks ends up true only when the service is connected and either has no playlist or
        // holds the same tracks as the owner's list. A true value therefore implies audioService
        // is non-null for the later setPlaylist call.
        boolean sameTracks = true;
        String action = intent.getAction();
        if ("com.li.fayrouze.Audio72647.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // The comparison uses the owner's list from before it is replaced below, so it tells
            // whether the service was playing what the screen showed until now.
            if (this.owner.audioService == null || this.owner.audioService.getPlaylist() != null && !this.owner.audioService.getPlaylist().hasSameTracks(this.owner.playlist)) {
                sameTracks = false;
            }
            // The modes are read from preferences before the list is swapped, so the freshly
            // loaded list takes the user's saved repeat and shuffle settings.
            RepeatMode repeatMode = this.owner.getRepeatMode();
            PlayOrder playOrder = this.owner.getShuffleMode();
            Playlist playlist = Audio72647_PlaylistManager.getPlaylist();
            if (playlist != null) {
                this.owner.playlist = playlist;
                this.owner.playlist.setRepeatMode(repeatMode);
                this.owner.playlist.setPlayOrder(playOrder);
                this.owner.syncServicePlaylist(this.owner.playlist);
                this.owner.setupListAdapter(this.owner.getListView());
                this.owner.updateModeIndicators();
                // Only a loaded list is saved back here; an expansion is requested with
                // SAVE_AFTER_EXPANDING, so the manager saves that one itself.
                this.owner.savePlaylist();
                if (sameTracks) {
                    this.owner.audioService.setPlaylist(this.owner.playlist);
                    this.owner.audioService.syncPlaylist();
                }
                this.owner.refreshSeekBar();
                if (this.owner.audioService != null && this.owner.isPlayingPlaylist() && this.owner.audioService.getState() == PlaybackState.Paused) {
                    this.owner.startTimeBlink();
                }
            }
        } else if ("com.li.fayrouze.Audio72647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No usable saved file, so the playlist is rebuilt; expandPlaylist shows the spinner,
            // and this receiver hears the outcome as PLAYLIST_EXPANDED or ERROR.
            this.owner.expandPlaylist();
        } else if ("com.li.fayrouze.Audio72647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if (this.owner.audioService == null || this.owner.audioService.getPlaylist() != null && !this.owner.audioService.getPlaylist().hasSameTracks(this.owner.playlist)) {
                sameTracks = false;
            }
            RepeatMode repeatMode = this.owner.getRepeatMode();
            PlayOrder playOrder = this.owner.getShuffleMode();
            Playlist playlist = Audio72647_PlaylistManager.getPlaylist();
            if (playlist != null) {
                this.owner.playlist = playlist;
                this.owner.playlist.setRepeatMode(repeatMode);
                this.owner.playlist.setPlayOrder(playOrder);
                this.owner.syncServicePlaylist(this.owner.playlist);
                this.owner.setupListAdapter(this.owner.getListView());
                this.owner.updateModeIndicators();
                if (sameTracks) {
                    this.owner.audioService.setPlaylist(this.owner.playlist);
                    this.owner.audioService.syncPlaylist();
                }
            }
            // The spinner is hidden even when the manager returned no playlist.
            this.owner.hideProgress();
        } else if (!"com.li.fayrouze.Audio72647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.li.fayrouze.Audio72647.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.STATUS");
            if (status != null) {
                // PlaylistStatus.valueOf throws on an unknown name; only ERROR_EXPANDING clears
                // the spinner, because only expansion shows it.
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING: {
                        this.owner.hideProgress();
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
