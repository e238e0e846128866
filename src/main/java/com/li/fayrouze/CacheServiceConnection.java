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
      activity.getSavedPosition();
   }

   @Override
   public final void onServiceDisconnected(ComponentName className) {
      // On disconnect, both the bound flag and the cached state are cleared.
      activity.cacheServiceBound = false;
      activity.clearCacheState(activity);
      activity.getSavedPosition();
   }
}
