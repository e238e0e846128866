package com.li.fayrouze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection implements ServiceConnection {

    final Audio72647 owner;

    AudioServiceConnection(final Audio72647 c) {
        owner = c;
    }

    @Override
    public final void onServiceConnected(final ComponentName className, 
    		final IBinder service) {
        final Audio72647 self = owner;
        // The binder must be this app's ServiceBinder; any other binder type throws
        // ClassCastException here.
        self.audioService = (AudioService) ((ServiceBinder) service).getService();
        // Indicate that we are now connected to the service
        self.serviceBound = true;

        self.refreshSeekBar();

        // A paused service state is applied before the playlist is synced.
        if (self.audioService.getState() == PlaybackState.Paused) {
            self.startTimeBlink();
        }
        if (self.playlist != null
                && self.audioService != null) {
            final Playlist headlessList = self.audioService.getPlaylist();
            // The service's list wins when it is non-empty and built from the same source as
            // ours. An empty or missing list is replaced with ours.
            if (headlessList != null && headlessList.size() != 0) {
                if (self.playlist.isSamePlaylist(headlessList)) {
                    self.playlist = headlessList;
                    self.audioService.syncPlaylist();
                    PlaylistAdapter adapter = ((PlaylistAdapter) self.getListAdapter());
                    if(adapter != null) {
                        adapter.setPlaylist(headlessList);
                    }
                }
            } else {
                self.audioService.setPlaylist(self.playlist);
                self.audioService.syncPlaylist();
            }

            // This extra setup runs only on the first load.
            if (self.firstLoad) {
                self.setupListAdapter(self.getListView());
            }
        }

        // Runs on every connection, whether or not a playlist exists.
        self.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        // Indicate that we are disconnected from the service
        owner.serviceBound = false;
    }
}
