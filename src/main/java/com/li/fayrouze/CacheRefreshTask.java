/*
 * Background pass for the Audio72666 screen that brings each playlist entry's cache record in line
 * with storage, network and playback, then redraws the list if anything changed. It reads
 * player.playlist, player.cacheService and player.audioService, so player must be set before
 * execute(). With the player service bound, it restarts queued downloads, stops stale PLAYING or
 * STREAMING marks and sets the current entry's state. Otherwise it only clears cached marks that
 * lack a backing file. doInBackground returns a Boolean that onPostExecute unwraps to decide on
 * notifyDataSetChanged.
 */
package com.li.fayrouze;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheRefreshTask extends AsyncTask
{
    /**
     * Assigned by Audio72666_CacheServiceConnection right after construction, since no constructor
     * takes it.
     */
    Audio72666 player;

    @Override
    protected final Object doInBackground( Object params[] )
    {
        boolean changed, clearedSoFar, playsThisList, storageAvailable, networkAvailable;
        changed = false;
        clearedSoFar = false;
        // With no playlist or no cache service, changed stays false and the task returns false.
        if ( player.playlist != null && player.cacheService != null )
        {
            storageAvailable = NetworkChecker.isStorageAvailable();
            networkAvailable = NetworkChecker.isNetworkAvailable();
            if ( player.audioService != null )
            {
                playsThisList = player.playlist.isSamePlaylist( player.audioService.getPlaylist() );
                AudioItem currentItem;
                int i;
                int k;
                boolean isCurrent;
                AudioItem item;
                CacheItem cacheItem;
                String uri;
                CacheState cacheState;
                boolean changedSoFar;
                // If the service plays another list, AudioItem.empty() is compared against, and
                // the playsThisList checks below keep every entry from counting as current.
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
                // isCancelled is checked on every pass so a cancel() call stops the loop early.
                // Entries already processed keep their updates, and null entries are skipped.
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
                        // The cached mark is cleared when storage is unavailable or when the id
                        // has no cache file.
                        if ( cacheItem.isCached() && (!storageAvailable || !player.isCached( uri )) )
                        {
                            player.cacheService.setCompleted( uri, false );
                            changed = true;
                        }
                        // The state is read after any setCompleted above.
                        cacheState = cacheItem.getState();
                        // A queued entry is restarted only with network up, a cacheable item and a
                        // non-local type. Without network a QUEUED state falls to the else-if,
                        // which never matches it. Starting a download alone does not set changed.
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
                    // changedSoFar starts from changed and becomes true only when the current
                    // entry's state is written below.
                    changedSoFar = changed;
                    if ( playsThisList )
                    {
                        changedSoFar = changed;
                        if ( isCurrent )
                        {
                            // The current entry becomes STREAMING or PLAYING while playing, and
                            // PAUSED when paused. Any other service state leaves its mark
                            // unchanged.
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
            } else
            {
                // Without a player service only stale cached marks are cleared. changed and
                // clearedSoFar pass the running result back and forth, so once any entry is
                // cleared the pass returns true. Example: three entries where only the second is
                // cleared yield false, true, true.
                int l = player.playlist.size();
                int j = 0;
                changed = clearedSoFar;
                while ( j < l && !isCancelled() )
                {
                    AudioItem listItem = player.playlist.getItem( j );
                    clearedSoFar = changed;
                    if ( listItem != null )
                    {
                        String itemUri = listItem.getUri();
                        clearedSoFar = changed;
                        if ( player.cacheService.contains( itemUri ) && player.cacheService.getItem( itemUri ).isCached() && (!storageAvailable || !player.isCached( itemUri )) )
                        {
                            player.cacheService.setCompleted( itemUri, false );
                            clearedSoFar = true;
                        }
                    }
                    j++;
                    changed = clearedSoFar;
                }
            }
        }
        return new Boolean( changed );
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute( Object result )
    {
        // The adapter is notified only for a pass that changed something and was not cancelled.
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
