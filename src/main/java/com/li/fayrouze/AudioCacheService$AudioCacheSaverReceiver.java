/*
 * Handles the outcome of saving the cache map to a file. It is the second half of the file switch
 * that requestLoad starts. Only results whose name matches the service's savingFile are handled.
 * On success, cancellation or error alike, it re-announces the result, clears the saving fields
 * and then starts loading any file left in pendingFile.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    
    final AudioCacheService service;
    
    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.li.fayrouze.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.li.fayrouze.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFile)) {
                service.broadcastSaved(fileName);
                service.saving = false;
                service.savingFile = "";
                // The pending load runs even when the save failed. For example, requestLoad("b")
                // while "a" is loaded saves "a", and this branch then loads "b".
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    // loadCache clears a matching pendingFile itself. This reset also covers the
                    // case where loadCache skipped the file because it was already loading.
                    service.pendingFile = "";
                }
            }
        } else if ("com.li.fayrouze.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.li.fayrouze.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFile)) {
                service.broadcastCancelled(fileName);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        } else if ("com.li.fayrouze.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.li.fayrouze.extra.FILENAME");
            if (fileName != null && fileName.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile != null && service.pendingFile.length() > 0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile = "";
                }
            }
        }    
    }

}
