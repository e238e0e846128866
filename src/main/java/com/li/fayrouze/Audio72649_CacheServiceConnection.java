package com.li.fayrouze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio72649_CacheServiceConnection implements ServiceConnection {

   final Audio72649 activity;
	
	Audio72649_CacheServiceConnection(Audio72649 activity) {
		this.activity = activity;
	}
	
   public void onServiceConnected(ComponentName name, IBinder service) {
		
      this.activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
      this.activity.cacheBound = true;
		
      // The cache file is named after this screen's class, so each screen keeps its own cache
      // file.
      this.activity.cacheService.requestLoad("Audio72649_cache.dat");

      // The reconcile pass needs the cache service, so it starts here; onStop cancels it.
      this.activity.syncTask = new Audio72649_CacheSyncTask();
      this.activity.syncTask.player = this.activity;
      this.activity.syncTask.execute();
		
   }
	
   public void onServiceDisconnected(ComponentName name) {
		
      // Only the bound flag is cleared when the cache service goes away.
      this.activity.cacheBound = false;

   }
		
}
