package com.li.fayrouze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioCacheServiceConnection implements ServiceConnection {

    final Audio72647 owner;

    AudioCacheServiceConnection(final Audio72647 c) {
        owner = c;
    }

	@Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
        // The cache load can only be requested here, because the service reference is null until
        // the binding completes.
        owner.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        // Indicate that we are now connected to the service
        owner.cacheServiceBound = true;
        owner.audioCacheService
                .requestLoad("Audio72647_cache.dat");
        // The reconcile pass needs the cache service, so it starts here; onStop cancels it.
        owner.cacheSyncTask = new PlaybackCacheCheckTask(owner);
        owner.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(final ComponentName className) {
        // Indicate that we are disconnected from the service
        owner.cacheServiceBound = false;
    }
}
