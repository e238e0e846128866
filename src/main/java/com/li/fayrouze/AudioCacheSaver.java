package com.li.fayrouze;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map as JSON to FILENAME in the app's files dir and broadcasts SAVED. A
 * missing map or a failed write ends in ERROR, and a save whose service is destroyed before it
 * starts writing ends in CANCELLED. Every result carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set on the main thread by onDestroy. A write already started is left to finish.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.li.fayrouze.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.li.fayrouze.extra.AUDIO_CACHE");
        String action = "com.li.fayrouze.AudioCacheSaver.broadcast.SAVED";
        if (cancelled) {
            action = "com.li.fayrouze.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map == null) {
            action = "com.li.fayrouze.AudioCacheSaver.broadcast.ERROR";
        } else {
            try {
                byte[] data = map.toJson().toString().getBytes("UTF-8");
                FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                action = "com.li.fayrouze.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.li.fayrouze.extra.FILENAME", fileName);
        sendBroadcast(result);
    }
}
