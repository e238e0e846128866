/*
 * Binds the Audio72666 screen to the cache service. On connect it stores the service, loads this
 * screen's own cache file and starts a CacheRefreshTask to reconcile the playlist. On disconnect
 * only cacheBound is cleared, and cacheService keeps its reference.
 */
package com.li.fayrouze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio72666_CacheServiceConnection
    implements ServiceConnection
{
	final Audio72666 player;

	Audio72666_CacheServiceConnection( Audio72666 audio72666 )
    {
		player = audio72666;
    }

    @Override
    public final void onServiceConnected( ComponentName componentname, IBinder ibinder )
    {
    	player.cacheService = ( AudioCacheService ) ( ( ServiceBinder ) ibinder ).getService();
    	player.cacheBound = true;
        // Audio72665 loads a different file name, so the two screens keep separate cache records.
        player.cacheService.requestLoad( "Audio72666_cache.dat" );
        // The reconcile pass needs the cache service, so it starts here; onStop cancels it.
        player.cacheSyncTask = new CacheRefreshTask();
        player.cacheSyncTask.player = player;
        player.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected( ComponentName componentname )
    {
    	player.cacheBound = false;
    }
}
