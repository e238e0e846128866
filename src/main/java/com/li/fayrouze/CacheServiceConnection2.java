package com.li.fayrouze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection2 implements ServiceConnection {

   final Audio72649 activity;
	
	CacheServiceConnection2(Audio72649 activity) {
		this.activity = activity;
	}
	
   public void onServiceConnected(ComponentName name, IBinder service) {
		
      this.activity.cacheService = (AudioCacheService)((ServiceBinder)service).getService();
      this.activity.cacheServiceBound = true;
		
      // The cache file is named after this screen's class, so each screen keeps its own cache
      // file.
      this.activity.cacheService.loadCache("Audio72649_cache.dat");

      Audio72649.getCurrentIndex();
		
   }
	
   public void onServiceDisconnected(ComponentName name) {
		
      this.activity.cacheServiceBound = false;
		
      // The activity's cache state is cleared whenever the cache service goes away.
      Audio72649.clearCacheState(this.activity);

      Audio72649.getCurrentIndex();

   }
		
}
