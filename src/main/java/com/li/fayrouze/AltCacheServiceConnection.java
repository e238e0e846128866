package com.li.fayrouze;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AltCacheServiceConnection implements ServiceConnection {

   final Audio72654 activity;
	
   AltCacheServiceConnection(Audio72654 activity) {
		this.activity = activity;
	}
	
   public void onServiceConnected(ComponentName name, IBinder service) {
		
      this.activity.audioCacheService = (AudioCacheService)((ServiceBinder)service).getService();
      this.activity.serviceReady = true;
		
      // The cache file is named after this screen's class, so each screen keeps its own cache
      // file.
      this.activity.audioCacheService.loadCache("Audio72654_cache.dat");

      Audio72654.getCurrentIndex();
		
   }
	
   public void onServiceDisconnected(ComponentName name) {
		
      this.activity.serviceReady = false;
		
      // The activity's cache state is cleared whenever the cache service goes away.
      Audio72654.clearCacheState(this.activity);

      Audio72654.getCurrentIndex();

   }
		
}
