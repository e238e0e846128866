/*
 * Binds the activity to the playback service. On connect, it stores the service, marks it bound,
 * refreshes the seek bar, shuffle and repeat indicators, and reconciles the two playlists. On
 * disconnect, only the bound flag is cleared, and the stored service reference stays.
 */
package com.li.fayrouze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection implements ServiceConnection {
   final Audio72648 activity;

   PlaybackServiceConnection(Audio72648 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder service) {
      activity.audioService = (AudioService)((ServiceBinder) service).getService();
      activity.serviceBound = true;
      activity.updateSeekBar();
      if (activity.audioService.getState() == PlaybackState.Paused) {
    	  activity.progressIndicator.start();
      }

      if (activity.playlist != null && activity.audioService != null) {
         Playlist serviceList = activity.audioService.getPlaylist();
         if (serviceList != null && serviceList.size() != 0) {
            // If the service already holds the same playlist, the activity adopts the service's
            // instance and points the adapter at it, so both work on one list. A different
            // non-empty service playlist is left untouched.
            if (activity.playlist.isSamePlaylist(serviceList)) {
               activity.playlist = serviceList;
               activity.audioService.syncPlaylist();
               PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(serviceList);
               }
            }
         } else {
            // If the service's playlist is missing or empty, the service takes the activity's
            // playlist and syncs it.
            activity.audioService.setPlaylist(activity.playlist);
            activity.audioService.syncPlaylist();
         }

         // A pending sync request redraws the list, which runs the first-load sync.
         if (activity.needsPlaylistSync) {
            activity.updatePlaylistView(activity.getListView());
         }
      }

      activity.updateShuffleIndicator(activity.getPlaylistMode());
      activity.updateRepeatIndicator(activity.getRepeatMode());
   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      activity.serviceBound = false;
   }
}
