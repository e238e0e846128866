package com.li.fayrouze;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Background pass that brings each playlist entry's cache record in line with storage, network and
 * playback state. The result says whether the list needs redrawing.
 */
final class CacheRefreshTask extends AsyncTask
{
    Audio72666 player;

    @Override
    protected final Object doInBackground( Object aobj[] )
    {
        // flag collects "something changed". flag3 holds storage availability, flag4 network
        // availability, and flag2 whether the service plays this screen's playlist.
        boolean flag, flag1, flag2, flag3, flag4;
        flag = false;
        flag1 = false;
        // Without both a playlist and a cache service nothing is checked and the result is false.
        if ( player.playlist == null || player.cacheService == null )
        {
            if ( player.playlist != null )
            {
                AudioCacheService ___tmp = player.cacheService;
            }
        } else
        {
            flag3 = NetworkChecker.isStorageAvailable();
            flag4 = NetworkChecker.isNetworkAvailable();
            if ( player.audioService != null )
            {
                flag2 = player.playlist.isSamePlaylist( player.audioService.getPlaylist() );
                AudioItem audioitem;
                int i;
                int k;
                boolean flag5;
                AudioItem audioitem1;
                CacheItem cacheitem;
                String s;
                CacheState cachestate;
                boolean flag6;
                if ( flag2 )
                {
                    audioitem = player.audioService.getCurrentItem();
                } else
                {
                    // When the service plays another playlist, an empty item stands in as current
                    // so no entry matches it.
                    audioitem = AudioItem.empty();
                }
                k = player.playlist.size();
                i = 0;
                flag = false;
                // Cancellation is checked before each entry, so a cancelled run stops partway and
                // reports the changes made so far.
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
                        // The cached mark is cleared when storage is unavailable or when the id
                        // has no cache file.
                        if ( cacheitem.isCached() && (!flag3 || !player.isCached( s )) )
                        {
                            player.cacheService.setCompleted( s, false );
                            flag = true;
                        }
                        cachestate = cacheitem.getState();
                        // Queued entries are re-enqueued only while the network is up, and only if
                        // remote with a non-local source.
                        if ( flag4 && cachestate == CacheState.QUEUED )
                        {
                            if ( audioitem1.isCacheable() && !audioitem1.getType().isLocal() )
                            {
                                player.cacheService.startDownload( audioitem1.getUri(), false, false );
                            }
                        } else
                        if ( (cachestate == CacheState.PLAYING || cachestate == CacheState.STREAMING) && (!flag2 || !flag5) )
                        {
                            // A leftover PLAYING or STREAMING mark is stopped unless the entry is
                            // the current item of the service's own playlist.
                            player.cacheService.setStatus( s, CacheState.STOPPED );
                            flag = true;
                        }
                    }
                    flag6 = flag;
                    // The current entry mirrors live playback: streaming, playing or paused. If
                    // none applies, its state is left unchanged.
                    if ( flag2 )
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
            } else
            {
                // With no audio service bound, only stale cached marks are cleared. Play states
                // are untouched.
                int l = player.playlist.size();
                int j = 0;
                flag = flag1;
                while ( j < l && !isCancelled() )
                {
                    AudioItem audioitem2 = player.playlist.getItem( j );
                    flag1 = flag;
                    if ( audioitem2 != null )
                    {
                        String s1 = audioitem2.getUri();
                        flag1 = flag;
                        if ( player.cacheService.contains( s1 ) && player.cacheService.getItem( s1 ).isCached() && (!flag3 || !player.isCached( s1 )) )
                        {
                            player.cacheService.setCompleted( s1, false );
                            flag1 = true;
                        }
                    }
                    j++;
                    flag = flag1;
                }
            }
        }
        return new Boolean( flag );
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
