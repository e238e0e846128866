package com.li.fayrouze;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map stored under FILENAME in the app's files dir and broadcasts it with
 * LOADED. A file that does not exist yet loads as an empty map. Bad data ends in ERROR, and a load
 * whose service is destroyed while it runs ends in CANCELLED. Every result carries FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set on the main thread by onDestroy while the worker thread may still be reading.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        AudioCacheMap map;
        try {
            map = AudioCacheMap.fromJson(new JSONObject(readFile(fileName)));
        } catch (FileNotFoundException e) {
            map = new AudioCacheMap();
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            broadcast("com.li.fayrouze.AudioCacheLoader.broadcast.ERROR", fileName, null);
            return;
        }
        if (cancelled) {
            broadcast("com.li.fayrouze.AudioCacheLoader.broadcast.CANCELLED", fileName, null);
        } else {
            broadcast("com.li.fayrouze.AudioCacheLoader.broadcast.LOADED", fileName, map);
        }
    }

    private String readFile(String fileName) throws IOException {
        FileInputStream in = openFileInput(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    private void broadcast(String action, String fileName, AudioCacheMap map) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.li.fayrouze.extra.FILENAME", fileName);
        if (map != null) {
            intent.putExtra("com.li.fayrouze.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(intent);
    }
}
