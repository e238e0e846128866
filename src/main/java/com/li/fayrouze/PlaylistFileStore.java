package com.li.fayrouze;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a playlist in a JSON file in the app's files dir, with the time it was saved. A manager
 * writes with {@code new PlaylistFileStore(playlist).writePlaylist(context, filename)}, and reads
 * with {@code open(context, filename)}, which gives {@link #timestamp}, then
 * {@code readPlaylist(context)}. The manager cancels a pending or running read by setting
 * {@link #state} to CANCELLED from another thread.
 */
public final class PlaylistFileStore {

    /** When the file was saved, in epoch milliseconds; set by open. */
    public long timestamp;
    public volatile TaskState state = TaskState.PENDING;

    private final Playlist playlist;
    private JSONObject data;

    public PlaylistFileStore() {
        this(null);
    }

    public PlaylistFileStore(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Reads the file and its save time.
     *
     * @throws java.io.FileNotFoundException if there is no such file
     * @throws IOException if it cannot be read or holds no saved playlist
     */
    public void open(Context context, String filename) throws IOException {
        if (!moveTo(TaskState.RUNNING)) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileInputStream in = context.openFileInput(filename);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            data = new JSONObject(bytes.toString("UTF-8"));
            timestamp = data.getLong("timestamp");
        } catch (JSONException e) {
            moveTo(TaskState.FAILED);
            throw new IOException("Not a saved playlist: " + filename, e);
        } catch (IOException e) {
            moveTo(TaskState.FAILED);
            throw e;
        }
        moveTo(TaskState.FINISHED);
    }

    /** The playlist of the file that open read, or null if nothing was read. */
    public Playlist readPlaylist(Context context) throws IOException {
        if (data == null) {
            return null;
        }
        try {
            JSONArray tracks = data.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                items.add(new AudioItem(track.getString("uri"), track.getString("title"),
                        track.getString("description"), TrackType.valueOf(track.getString("type")),
                        track.getString("artist"), track.getString("album"), track.getString("year"),
                        track.getString("genre"), track.getString("shoutcast")));
            }
            Playlist loaded = new Playlist(data.getString("id"), data.getString("name"), data.getString("description"),
                    data.optString("folder", null), items);
            loaded.setPlayOrder(PlayOrder.valueOf(data.getString("playOrder")));
            JSONArray order = data.getJSONArray("order");
            if (order.length() != items.size()) {
                throw new IOException("The play order does not match the tracks");
            }
            loaded.order.clear();
            for (int i = 0; i < order.length(); i++) {
                loaded.order.add(order.getInt(i));
            }
            loaded.setCurrentIndex(data.getInt("currentIndex"));
            loaded.setRepeatMode(RepeatMode.valueOf(data.getString("repeatMode")));
            loaded.setState(PlaybackState.valueOf(data.getString("state")));
            return loaded;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist data", e);
        }
    }

    /** Writes the playlist given to the constructor, stamped with the time now. */
    public void writePlaylist(Context context, String filename) throws IOException {
        moveTo(TaskState.RUNNING);
        try {
            JSONObject json = new JSONObject();
            json.put("timestamp", System.currentTimeMillis());
            json.put("id", playlist.getId());
            json.put("name", playlist.getName());
            json.put("description", playlist.getDescription());
            json.put("folder", playlist.getFolder());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.getTracks()) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("type", item.type.name());
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("genre", item.genre);
                track.put("shoutcast", item.shoutcast);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            json.put("currentIndex", playlist.getCurrentIndex());
            json.put("playOrder", playlist.getPlayOrder().name());
            json.put("order", new JSONArray(playlist.order));
            json.put("repeatMode", playlist.getRepeatMode().name());
            json.put("state", playlist.getState().name());
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            moveTo(TaskState.FAILED);
            throw new IOException("Cannot write the playlist", e);
        } catch (IOException e) {
            moveTo(TaskState.FAILED);
            throw e;
        }
        moveTo(TaskState.FINISHED);
    }

    /** False when the store was cancelled; a cancel stays. */
    private boolean moveTo(TaskState next) {
        if (state == TaskState.CANCELLED) {
            return false;
        }
        state = next;
        return true;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isFailed() {
        return state == TaskState.FAILED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
