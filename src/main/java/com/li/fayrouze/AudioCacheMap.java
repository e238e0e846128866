package com.li.fayrouze;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The CacheBackend the service keeps: a map from uri to CacheItem. It travels to the saver and
 * back from the loader as a Parcelable, and is stored in a file as JSON. The listener is neither
 * parcelled nor stored. The methods are synchronized because the screens' reconcile tasks change
 * entries from their background threads.
 */
public class AudioCacheMap implements CacheBackend, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    private CacheItem getOrCreate(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setItemSize(String fromUri, int itemSize) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.size = itemSize;
        }
    }

    @Override
    public synchronized void setItemState(String fromUri, int itemSize, CacheState state) {
        setStatus(fromUri, state);
        items.get(fromUri).size = itemSize;
    }

    @Override
    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.completed;
    }

    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public synchronized void setStatus(String fromUri, CacheState status) {
        CacheItem item = getOrCreate(fromUri);
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    /**
     * The name of the entry's file, or "" when it has none.
     */
    @Override
    public synchronized String getTitle(String fromUri) {
        return new File(getItem(fromUri).path).getName();
    }

    /**
     * The app's external cache directory, or "" while it is unavailable (no context yet, or the
     * external storage not mounted).
     */
    @Override
    public String getCacheDirPath() {
        Context context = AudioCacheService.appContext;
        File dir = context != null ? context.getExternalCacheDir() : null;
        return dir != null ? dir.getPath() : "";
    }

    /**
     * Named from the uri's hash and its extension. A name whose file exists gets a number, so a
     * forced download never writes over a file on disk (the downloader is told not to overwrite).
     */
    @Override
    public synchronized String createFilePath(String fromUri) {
        String name = Integer.toHexString(fromUri.hashCode());
        String last = Uri.parse(fromUri).getLastPathSegment();
        String ext = "";
        if (last != null && last.matches(".*\\.[A-Za-z0-9]{1,5}")) {
            ext = last.substring(last.lastIndexOf('.'));
        }
        String dir = getCacheDirPath();
        File file = new File(dir, name + ext);
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, name + "-" + i + ext);
        }
        return file.getPath();
    }

    @Override
    public synchronized void setPath(String fromUri, String path) {
        getOrCreate(fromUri).path = path;
    }

    @Override
    public synchronized void setCompleted(String fromUri, boolean completed) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.completed = completed;
        }
    }

    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            JSONObject entry = new JSONObject();
            entry.put("status", item.state.name());
            entry.put("path", item.path);
            entry.put("size", item.size);
            entry.put("completed", item.completed);
            json.put(e.getKey(), entry);
        }
        return json;
    }

    /**
     * Throws JSONException for data that is not a stored map, IllegalArgumentException for an
     * unknown status name.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.getOrCreate(uri);
            item.state = CacheState.valueOf(entry.getString("status"));
            item.path = entry.getString("path");
            item.size = entry.getInt("size");
            item.completed = entry.getBoolean("completed");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.state.name());
            dest.writeString(item.path);
            dest.writeInt(item.size);
            dest.writeInt(item.completed ? 1 : 0);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.getOrCreate(in.readString());
                item.state = CacheState.valueOf(in.readString());
                item.path = in.readString();
                item.size = in.readInt();
                item.completed = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
