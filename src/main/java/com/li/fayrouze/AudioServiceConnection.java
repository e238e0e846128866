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
        // The binder must be this app's ServiceBinder; any other binder type throws
        // ClassCastException here.
        owner.audioService = (AudioService) ((ServiceBinder) service).getService();
        // Indicate that we are now connected to the service
        owner.serviceBound = true;

        owner.refreshSeekBar();

        // A paused service state is applied before the playlist is synced.
        if (owner.audioService.getState() == PlaybackState.Paused) {
            owner.startTimeBlink();
        }
        if (owner.playlist != null
                && owner.audioService != null) {
            final Playlist servicePlaylist = owner.audioService.getPlaylist();
            // The service's list wins when it is non-empty and built from the same source as
            // ours. An empty or missing list is replaced with ours.
            if (servicePlaylist != null && servicePlaylist.size() != 0) {
                if (owner.playlist.isSamePlaylist(servicePlaylist)) {
                    owner.playlist = servicePlaylist;
                    owner.audioService.syncPlaylist();
                    PlaylistAdapter adapter = ((PlaylistAdapter) owner.getListAdapter());
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
            } else {
                owner.audioService.setPlaylist(owner.playlist);
                owner.audioService.syncPlaylist();
            }

            // This extra setup runs only on the first load.
            if (owner.firstLoad) {
                owner.setupListAdapter(owner.getListView());
            }
        }

        // Runs on every connection, whether or not a playlist exists.
        owner.updateModeIndicators();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        // Indicate that we are disconnected from the service
        owner.serviceBound = false;
    }
}
