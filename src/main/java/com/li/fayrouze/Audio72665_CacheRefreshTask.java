/*
 * Reconciles each playlist entry's cache record with storage, network and playback state in the
 * background, then redraws the list on the UI thread if anything changed. It reads
 * player.playlist, player.cacheService and player.audioService, so player must be assigned before
 * execute(). With the player service bound, it restarts queued downloads, stops stale PLAYING or
 * STREAMING marks and sets the current entry's state. Without it, only cached marks with no
 * backing file are cleared. The Boolean returned by doInBackground is the only thing onPostExecute
 * uses.
 */
package com.li.fayrouze;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Audio72665_CacheRefreshTask extends AsyncTask
{
    /**
     * Owning screen. It is assigned directly after construction because no constructor takes it.
     */
    Audio72665 player;

    @Override
    protected final Object doInBackground( Object params[] )
    {
        boolean changed, playsThisList, storageAvailable, networkAvailable;
        boolean result = false;
        AudioItem currentItem;
        int i;
        int j;
        int k;
        int l;
        AudioItem item;
        String uri;
        boolean isCurrent;
        CacheItem cacheItem;
        CacheState cacheState;
        boolean changedSoFar;
        // With no playlist or no cache service there is nothing to reconcile, so the task reports
        // false and onPostExecute does nothing.
        if ( player.playlist == null || player.cacheService == null )
        {
            return new Boolean( false );
        }
		storageAvailable = NetworkChecker.isStorageAvailable();
		networkAvailable = NetworkChecker.isNetworkAvailable();
		// With the player service bound, states are also synced with playback; otherwise the else
		// branch only checks cached marks.
		if( player.audioService != null) {
		    // When the service plays a different list, AudioItem.empty() is compared against, and
		    // the later playsThisList checks keep every entry from being treated as current.
		    playsThisList = player.playlist.isSamePlaylist( player.audioService.getPlaylist() );
		    if ( playsThisList )
		    {
		        currentItem = player.audioService.getCurrentItem();
		    } else
		    {
		        currentItem = AudioItem.empty();
		    }
		    k = player.playlist.size();
		    i = 0;
		    changed = false;
		    // Checking isCancelled on every pass lets a cancel() call end the loop early. Entries
		    // already updated keep their new state, and null entries are skipped.
		    while ( i < k && !isCancelled() ) 
		    {
		        item = player.playlist.getItem( i );
		        if ( item == null )
		        {
		            i++;
		            continue;
		        }
		        uri = item.getUri();
		        isCurrent = item.isSame( currentItem );
		        if ( player.cacheService.contains( uri ) )
		        {
		            cacheItem = player.cacheService.getItem( uri );
		            // The cached mark is cleared when storage is unavailable or the id has no
		            // cache file.
		            if ( cacheItem.isCached() && (!storageAvailable || !player.isTrackCached( uri )) )
		            {
		                player.cacheService.setCompleted( uri, false );
		                changed = true;
		            }
		            // The state is read after any setCompleted call above, so both checks see the
		            // same record.
		            cacheState = cacheItem.getState();
		            // A queued entry is started only with network up, a cacheable item and a
		            // non-local type. Without network a QUEUED state falls to the else-if, which
		            // it never matches. Starting a download does not set changed.
		            if ( networkAvailable && cacheState == CacheState.QUEUED )
		            {
		                if ( item.isCacheable() && !item.getType().isLocal() )
		                {
		                    player.cacheService.startDownload( item.getUri(), false, false );
		                }
		            } else
		            if ( (cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!playsThisList || !isCurrent) )
		            {
		                player.cacheService.setStatus( uri, CacheState.STOPPED );
		                changed = true;
		            }
		        }
		        // changedSoFar carries changed forward and becomes true only when the current
		        // entry's state is set below.
		        changedSoFar = changed;
		        if ( playsThisList )
		        {
		            changedSoFar = changed;
		            if ( isCurrent )
		            {
		                // The current entry gets STREAMING or PLAYING while the service plays, and
		                // PAUSED when it is paused. Any other service state leaves the mark as is.
		                if ( player.audioService.isPlaying() )
		                {
		                    if ( player.audioService.isStreaming() )
		                    {
		                        player.cacheService.setStatus( uri, CacheState.STREAMING );
		                        changedSoFar = true;
		                    } else
		                    {
		                        player.cacheService.setStatus( uri, CacheState.PLAYING );
		                        changedSoFar = true;
		                    }
		                } else
		                {
		                    changedSoFar = changed;
		                    if ( player.audioService.isPaused() )
		                    {
		                        player.cacheService.setStatus( uri, CacheState.PAUSED );
		                        changedSoFar = true;
		                    }
		                }
		            }
		        }
		        changed = changedSoFar;
		        i++;
		    }
			result = changed;
		} else {
		        // Here result accumulates across entries, so one cleared mark makes the whole pass
		        // report true.
		        l = player.playlist.size();
		        j = 0;
		        while ( j < l && !isCancelled() )
		        {
		            AudioItem listItem = player.playlist.getItem( j );
		            changed = result;
		            if ( listItem != null )
		            {
		                String itemUri = listItem.getUri();
		                changed = result;
		                if ( player.cacheService.contains( itemUri ) && player.cacheService.getItem( itemUri ).isCached() && (!storageAvailable || !player.isTrackCached( itemUri )) )
		                {
		                    player.cacheService.setCompleted( itemUri, false );
		                    changed = true;
		                }
		            }
		            j++;
		            result = changed;
		        }
		    }
		return new Boolean( result );
	}

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute( Object result )
    {
        // The list is redrawn only when the pass changed something and was not cancelled. A
        // missing adapter means no redraw.
        boolean changed = ( ( Boolean ) result ).booleanValue();
        if ( !isCancelled() && changed )
        {
            BaseAdapter adapter = ( BaseAdapter ) player.getListAdapter();
            if ( adapter != null )
            {
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }
}
