/*
 * Turns download progress broadcasts, keyed by source URI, into status changes on the service's
 * cache map. Some of them are re-announced under AudioCache actions. URIs that are empty or absent
 * from the cache are ignored. The map's status thus follows the downloader: DOWNLOADING, then
 * DOWNLOADED, CANCELLED or ERROR.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
      
    final AudioCacheService service;
    
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        
        if ("com.li.fayrouze.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String fromUri = intent.getStringExtra("com.li.fayrouze.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                String toPath = intent.getStringExtra("com.li.fayrouze.extra.TO_PATH");
                service.cache.setStatus(fromUri, CacheState.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
        }
        
        // This starts a new if, not an else-if. The actions differ, so at most one branch still
        // runs for each intent.
        if ("com.li.fayrouze.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

            String fromUri = intent.getStringExtra("com.li.fayrouze.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                String toPath = intent.getStringExtra("com.li.fayrouze.extra.TO_PATH");
                // The entry is marked completed as well as DOWNLOADED. deleteItem later resets it
                // to not completed.
                service.cache.setCompleted(fromUri, true);
                service.cache.setStatus(fromUri, CacheState.DOWNLOADED);  
                // The autoplay flag travels from startDownload through the downloader and back,
                // and is passed on to listeners unchanged.
                boolean autoplay = intent.getBooleanExtra("com.li.fayrouze.extra.AUTOPLAY", false);
                service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else if ("com.li.fayrouze.FileDownloader.broadcast.CANCELLED".equals(action)) { 

            String fromUri = intent.getStringExtra("com.li.fayrouze.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                // A cancellation only updates the status; no AudioCache broadcast is sent for it.
                service.cache.setStatus(fromUri, CacheState.CANCELLED);
            }
        } else if ("com.li.fayrouze.FileDownloader.broadcast.ERROR".equals(action)) { 
            
            String fromUri = intent.getStringExtra("com.li.fayrouze.extra.FROM_URI");
            if (fromUri != null && fromUri.length() > 0 && service.cache.contains(fromUri)) {
                service.cache.setStatus(fromUri, CacheState.ERROR);
                String errorMsg = intent.getStringExtra("com.li.fayrouze.extra.ERROR_MESSAGE");
                // An error with a message is announced with its URI. Without a message, the
                // generic error goes out with an empty FILE extra.
                if (errorMsg != null && errorMsg.length() > 0) {
                    service.broadcastErrorMessage(fromUri, errorMsg);
                } else {
                    service.broadcastError();
                }
            }
        }
    }
    
}
