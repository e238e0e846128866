package com.li.fayrouze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Stores the bound cache service and asks it to load the activity's cache file.
 */
final class CacheServiceConnection implements ServiceConnection {
   final Audio72648 activity;

   CacheServiceConnection(Audio72648 activity) {
      this.activity = activity;
   }

   @Override
   public final void onServiceConnected(ComponentName className, IBinder service) {
      activity.cacheService = (AudioCacheService)((ServiceBinder) service).getService();
      activity.cacheServiceBound = true;
      // This load is requested on every connection.
      activity.cacheService.requestLoad("Audio72648_cache.dat");
      // The reconcile pass needs the cache service, so it starts here; onStop cancels it.
      activity.cacheSyncTask = new CacheSyncTask();
      activity.cacheSyncTask.player = activity;
      activity.cacheSyncTask.execute();
   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      // On disconnect, only the bound flag is cleared.
      activity.cacheServiceBound = false;
   }
}
