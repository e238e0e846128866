/*
 * Applies the outcome of a cache-file load to the owning AudioCacheService. It acts only on
 * results whose file name matches the service's loadingFile, so results for other files are
 * dropped. A successful load swaps in the parcelled cache map and records it as loaded. Every
 * handled outcome re-announces the event and clears the loading fields.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    
    final AudioCacheService service;
    
    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.li.fayrouze.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.li.fayrouze.extra.FILENAME");
            // Once any outcome is handled, loadingFile becomes empty, so a repeated or late
            // broadcast for the same name no longer matches.
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.loadedFile = fileName;
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.li.fayrouze.extra.AUDIO_CACHE");
                // Clearing a matching pendingFile stops a later save from loading this file a
                // second time.
                if (fileName.equals(service.pendingFile)) {
                    service.pendingFile = "";
                }
                // The new map gets its listener before clients hear of the load, so its changes
                // are reported from the start.
                service.cache.setListener(new LoadedCacheListener(this));
                service.broadcastLoaded(fileName);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.li.fayrouze.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.li.fayrouze.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.broadcastCancelled(fileName);
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.li.fayrouze.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.li.fayrouze.extra.FILENAME");
            if (fileName != null && fileName.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }     
    }

}
