package com.li.fayrouze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio72665_CacheServiceConnection
    implements ServiceConnection
{
	final Audio72665 player;

	Audio72665_CacheServiceConnection( Audio72665 audio72665 )
    {
		player = audio72665;
    }

    @Override
    public final void onServiceConnected( ComponentName componentname, IBinder ibinder )
    {
        player.cacheService = ( AudioCacheService ) ( ( ServiceBinder ) ibinder ).getService();
        player.cacheServiceBound = true;
        // The cache state is loaded from a file name specific to this screen, separate from
        // Audio72666's file.
        player.cacheService.requestLoad( "Audio72665_cache.dat" );
        // The reconcile pass needs the cache service, so it starts here; onStop cancels it.
        player.cacheSyncTask = new Audio72665_CacheRefreshTask();
        player.cacheSyncTask.player = player;
        player.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected( ComponentName componentname )
    {
        // Only cacheServiceBound is cleared. The cacheService reference itself stays set.
        player.cacheServiceBound = false;
    }
}
