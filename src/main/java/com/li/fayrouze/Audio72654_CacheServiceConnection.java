/*
 * Binds the Audio72654 activity to the audio cache service: on connect it stores the service,
 * marks it bound, asks it to load that activity's cache file and starts a LoadTask.
 */
package com.li.fayrouze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio72654_CacheServiceConnection implements ServiceConnection {

   final Audio72654 activity;
	
   Audio72654_CacheServiceConnection(Audio72654 activity) {
		this.activity = activity;
	}
	
   public void onServiceConnected(ComponentName name, IBinder service) {
		
      this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
      this.activity.cacheServiceBound = true;
		
      this.activity.audioCacheService.requestLoad("Audio72654_cache.dat");

      // The reconcile pass needs the cache service, so it starts here; onStop cancels it.
      this.activity.cacheSyncTask = new LoadTask(this.activity);
      this.activity.cacheSyncTask.execute();
		
   }
	
   /**
    * Only cacheServiceBound is cleared; audioCacheService keeps its last reference.
    */
   public void onServiceDisconnected(ComponentName name) {
		
      this.activity.cacheServiceBound = false;

   }
		
}
