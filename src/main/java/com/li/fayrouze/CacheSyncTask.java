/*
 * Runs a background reconcile of the Audio72648 player's cache entries against storage, network
 * and playback, then notifies the list adapter on the UI thread when any entry changed. The player
 * field must be set before execute, because doInBackground reads its playlist, cacheService and
 * audioService and calls isCachedLocally for each track. With an audio service present, the pass
 * also restarts queued downloads and rewrites playing, streaming and paused markers. Without one,
 * it only clears the cached flag when storage is unavailable or a track's file is missing.
 */
package com.li.fayrouze;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {

   Audio72648 player;

   protected void onCancelled() {
   }
   
   protected Object doInBackground(Object[] params) {

      boolean changed = false;

      // A null playlist or cache service ends the pass at once with false.
      if (this.player.playlist == null || this.player.cacheService == null) {
         return new Boolean(changed);
      }
      
      // Storage and network state are sampled once, before any track is examined.
      boolean storageAvailable = NetworkChecker.isStorageAvailable();
      boolean networkAvailable = NetworkChecker.isNetworkAvailable();

      if (this.player.audioService != null) {

         // The service's current item is used only if the service holds this same playlist.
         // Otherwise currentTrack is AudioItem.empty() and the live-status block is skipped for
         // all tracks.
         boolean isPlaylistPlaying = this.player.playlist.isSamePlaylist(this.player.audioService.getPlaylist());
   
         AudioItem currentTrack = isPlaylistPlaying
               ? this.player.audioService.getCurrentItem()
               : AudioItem.empty();
   
         final int count = this.player.playlist.size();
   
         for (int i = 0; i < count; i++) {
   
            // A cancel request takes effect between tracks; entries already updated stay updated.
            if (isCancelled()) {
               break;
            }
            
            final AudioItem track = this.player.playlist.getItem(i);
            
            if (track != null) {

               final String key = track.getUri();
               boolean currentlyPlaying = track.isSame(currentTrack);
               
               if (this.player.cacheService.contains(key)) {

                  final CacheItem cacheItem = this.player.cacheService.getItem(key);
                  
                  // Marks an entry unavailable when storage is unmounted or its cache file is missing.
                  // Nothing here ever sets it back to available.
                  if (cacheItem.isCached() && (!storageAvailable || !this.player.isCachedLocally(key))) {
                     this.player.cacheService.setCompleted(key, false);
                     changed = true;
                  }
   
                  final CacheState cacheItemState = cacheItem.getState();
   
                  // With a network, queued cacheable entries are started again. Items carry no
                  // mobile-data setting, so none is told apart by one. This does not set changed.
                  if (networkAvailable && cacheItemState == CacheState.QUEUED) {
   
                     if (track.isCacheable()) {
                        this.player.cacheService.startDownload(track.getUri(), false, false);
                     }
   
                  } else {
   
                     // For example, with tracks A and B where the service now plays B, an entry
                     // for A still marked STREAMING is set to STOPPED. B's entry is left for the
                     // block below.
                     if (cacheItemState == CacheState.PLAYING || cacheItemState == CacheState.STREAMING) {
   
                        if (!isPlaylistPlaying || !currentlyPlaying) {
                           this.player.cacheService.setStatus(key, CacheState.STOPPED);
                           changed = true;
                        }
   
                     }
   
                  }
               }
   
               // This block does not need a cache entry to exist. It writes STREAMING, PLAYING or
               // PAUSED for the live track and sets changed each time, so a playing track always
               // causes an adapter refresh.
               if (isPlaylistPlaying && currentlyPlaying) {
   
                  if (this.player.audioService.isPlaying()) {
   
                     if (this.player.audioService.isStreaming()) {
                  
                        this.player.cacheService.setStatus(key, CacheState.STREAMING);
                        changed = true;
                        
                     } else {
                  
                        this.player.cacheService.setStatus(key, CacheState.PLAYING);
                        changed = true;
                        
                     }
   
                  } else if (this.player.audioService.isPaused()) {
   
                     this.player.cacheService.setStatus(key, CacheState.PAUSED);
                     changed = true;
                     
                  }
   
               }
            }
         }
         
      } else {
         
         // Without a player service no track can be live, so only the stale-cache check is
         // repeated here.
         final int count = this.player.playlist.size();
         
         for (int i = 0; i < count; i++) {
            
            if (isCancelled()) {
               break;
            }

            final AudioItem track = this.player.playlist.getItem(i);
            
            if (track != null) {

               final String key = track.getUri();
               
               if (this.player.cacheService.contains(key)) {
   
                  final CacheItem cacheItem = this.player.cacheService.getItem(key);
                  
                  if (cacheItem.isCached() && (!storageAvailable || !this.player.isCachedLocally(key))) {
                     this.player.cacheService.setCompleted(key, false);
                     changed = true;
                  }
   
               }
            }
         }
      }
      
      return new Boolean(changed);
   
   }
   
   protected void onPostExecute(Object result) {
      
      Boolean changed = (Boolean)result;
      
      // A cancelled task returns before any adapter work.
      if (isCancelled()) {
         return;
      }
      
      if (changed) {
         final BaseAdapter adapter = (BaseAdapter) this.player.getListAdapter();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
      
   }   
   
}
