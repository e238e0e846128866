/*
 * Attaches the Audio72654 activity to the playback service and brings the two into agreement. The
 * seek bar is refreshed, blinking starts if the player is paused, the playlists are matched up and
 * the mode indicators are redrawn.
 */
package com.li.fayrouze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio72654_PlayerServiceConnection implements ServiceConnection {

   final Audio72654 activity;
   
   Audio72654_PlayerServiceConnection(Audio72654 activity) {
      this.activity = activity;
   }
	
   public void onServiceConnected(ComponentName className, IBinder service) {

      this.activity.audioService = (AudioService)((ServiceBinder)service).getService();
      this.activity.serviceBound = true;

      this.activity.updateSeekBar();
      
      PlaybackState playerState = this.activity.audioService.getState();
      if (playerState == PlaybackState.Paused) {
         this.activity.startBlinking();
      }
      
      if (this.activity.playlist != null && this.activity.audioService != null) {
         
         Playlist audioPlaylist = this.activity.audioService.getPlaylist();
         // A missing or empty service playlist receives the activity's playlist. A different
         // non-empty one is left untouched, so binding never replaces what the service already
         // holds.
         if (audioPlaylist == null || audioPlaylist.size() == 0) {
            
            this.activity.audioService.setPlaylist(this.activity.playlist);
            this.activity.audioService.syncPlaylist();
            
         } else {

            boolean samePlaylist = this.activity.playlist.isSamePlaylist(audioPlaylist);
            
            if (samePlaylist) {
            
               // The activity and its adapter switch to the service's own Playlist object, so all
               // three refer to one instance.
               this.activity.playlist = audioPlaylist;

               this.activity.audioService.syncPlaylist();
               
               PlaylistAdapter adapter = (PlaylistAdapter)this.activity.getListAdapter();
               if (adapter != null) {
                  adapter.setPlaylist(audioPlaylist);
               }
               
            }
            
         }
         
         // When an initial load is pending, the list is redrawn only after the playlists have been
         // matched.
         if (this.activity.needsInitialLoad) {
            this.activity.updateListView(this.activity.getListView());
         }
         
      }
      
      this.activity.updateModeIndicators();
      
   }
	
   public void onServiceDisconnected(ComponentName name) {
      this.activity.serviceBound = false;
   }
	
}
