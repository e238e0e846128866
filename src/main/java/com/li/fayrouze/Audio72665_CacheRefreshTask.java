package com.li.fayrouze;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Same reconciliation as CacheRefreshTask, for Audio72665. The result says whether the list needs
 * redrawing.
 */
final class Audio72665_CacheRefreshTask extends AsyncTask
{
    Audio72665 player;

    @Override
    protected final Object doInBackground( Object aobj[] )
    {
        boolean flag, flag1, flag2, flag3;
        boolean flag4 = false;
        AudioItem audioitem;
        int i;
        int j;
        int k;
        int l;
        AudioItem audioitem1;
        String s;
        boolean flag5;
        CacheItem cacheitem;
        CacheState cachestate;
        boolean flag6;
        // Without a playlist or cache service, returns false at once.
        if ( player.playlist == null || player.cacheService == null )
        {
            if ( player.playlist != null ) {
                AudioCacheService cacheService = player.cacheService;
            }
            return new Boolean( false );
        }
		// flag2 holds storage availability, flag3 network availability, and flag1 whether the
		// service plays this playlist. flag4 carries the result.
		flag2 = NetworkChecker.isStorageAvailable();
		flag3 = NetworkChecker.isNetworkAvailable();
		if( player.audioService != null) {
		    flag1 = player.playlist.isSamePlaylist( player.audioService.getPlaylist() );
		    if ( flag1 )
		    {
		        audioitem = player.audioService.getCurrentItem();
		    } else
		    {
		        // An empty item stands in as current when another playlist plays, so no entry
		        // matches.
		        audioitem = AudioItem.empty();
		    }
		    k = player.playlist.size();
		    i = 0;
		    flag = false;
		    // Cancellation is checked per entry. A cancelled run returns the changes made so far.
		    while ( i < k && !isCancelled() ) 
		    {
		        audioitem1 = player.playlist.getItem( i );
		        if ( audioitem1 == null )
		        {
		            i++;
		            continue;
		        }
		        s = audioitem1.getUri();
		        flag5 = audioitem1.isSame( audioitem );
		        if ( player.cacheService.contains( s ) )
		        {
		            cacheitem = player.cacheService.getItem( s );
		            // The cached mark is cleared when storage is unavailable or the id has no
		            // cache file.
		            if ( cacheitem.isCached() && (!flag2 || !player.isTrackCached( s )) )
		            {
		                player.cacheService.setCompleted( s, false );
		                flag = true;
		            }
		            cachestate = cacheitem.getState();
		            // Queued remote, non-local entries are re-enqueued only while the network is
		            // up.
		            if ( flag3 && cachestate == CacheState.QUEUED )
		            {
		                if ( audioitem1.isCacheable() && !audioitem1.getType().isLocal() )
		                {
		                    player.cacheService.startDownload( audioitem1.getUri(), false, false );
		                }
		            } else
		            if ( (cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag1 || !flag5) )
		            {
		                // Leftover PLAYING or STREAMING marks on non-current entries become
		                // STOPPED.
		                player.cacheService.setStatus( s, CacheState.STOPPED );
		                flag = true;
		            }
		        }
		        flag6 = flag;
		        // The current entry mirrors live playback. If neither playing nor paused, its
		        // state stays as it was.
		        if ( flag1 )
		        {
		            flag6 = flag;
		            if ( flag5 )
		            {
		                if ( player.audioService.isPlaying() )
		                {
		                    if ( player.audioService.isStreaming() )
		                    {
		                        player.cacheService.setStatus( s, CacheState.STREAMING );
		                        flag6 = true;
		                    } else
		                    {
		                        player.cacheService.setStatus( s, CacheState.PLAYING );
		                        flag6 = true;
		                    }
		                } else
		                {
		                    flag6 = flag;
		                    if ( player.audioService.isPaused() )
		                    {
		                        player.cacheService.setStatus( s, CacheState.PAUSED );
		                        flag6 = true;
		                    }
		                }
		            }
		        }
		        flag = flag6;
		        i++;
		    }
			flag4 = flag;
		} else {
		        // Without an audio service, only stale cached marks are cleared.
		        l = player.playlist.size();
		        j = 0;
		        while ( j < l && !isCancelled() )
		        {
		            AudioItem audioitem2 = player.playlist.getItem( j );
		            flag = flag4;
		            if ( audioitem2 != null )
		            {
		                String s1 = audioitem2.getUri();
		                flag = flag4;
		                if ( player.cacheService.contains( s1 ) && player.cacheService.getItem( s1 ).isCached() && (!flag2 || !player.isTrackCached( s1 )) )
		                {
		                    player.cacheService.setCompleted( s1, false );
		                    flag = true;
		                }
		            }
		            j++;
		            flag4 = flag;
		        }
		    }
		return new Boolean( flag4 );
	}

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute( Object obj )
    {
        boolean flag = ( ( Boolean ) obj ).booleanValue();
        // No redraw after cancellation or when nothing changed.
        if ( !isCancelled() && flag )
        {
            BaseAdapter baseadapter = ( BaseAdapter ) player.getListAdapter();
            if ( baseadapter != null )
            {
                baseadapter.notifyDataSetChanged();
                return;
            }
        }
    }
}
