package com.li.fayrouze;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Builds a {@link Playlist} from a screen's four track arrays (files, titles, descriptions and
 * {@link TrackType} names), in two forms.
 * <p>
 * A screen builds on its own thread with {@code new PlaylistExpander(context).setPath(path)
 * .setTracks(context, files, titles, descriptions, types)...build()}. It does not fetch, so build()
 * gives null when an entry is a remote playlist; the screen then asks its playlist manager to
 * EXPAND. Without setTracks it builds the empty list the manager fills.
 * <p>
 * A playlist manager builds on its worker thread with {@code new PlaylistExpander(id, name)
 * ...addTracks(files, titles, descriptions, types).build()}: build() fetches each remote M3U
 * playlist and adds its entries, and cancel() from another thread stops it.
 * <p>
 * The path is the playlist's id; its first segment is the assets folder of its bundled tracks.
 */
public final class PlaylistExpander {

    private static final int TIMEOUT_MILLIS = 20000;

    private final boolean fetchesPlaylists;
    private String id = "";
    private String name = "";
    private String description = "";
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /** Each entry: file, title, description, type. */
    private final List<String[]> entries = new ArrayList<String[]>();
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private volatile TaskState state = TaskState.PENDING;

    /** The screens' form. */
    public PlaylistExpander(Context context) {
        fetchesPlaylists = false;
    }

    /** The managers' form, which fetches remote playlists. */
    public PlaylistExpander(String id, String name) {
        fetchesPlaylists = true;
        this.id = id != null ? id : "";
        this.name = name;
    }

    /** The path that names the list and is its id; the first segment is its assets folder. */
    public PlaylistExpander setPath(String path) {
        id = path;
        name = path;
        return this;
    }

    /** The tracks of the screen's resource arrays. */
    public PlaylistExpander setTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
        Resources resources = context.getResources();
        return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
    }

    /** A screen's list always comes from its track arrays; Playlist keeps no source. */
    public PlaylistExpander setSource(PlaylistSource source) {
        return this;
    }

    /** The list is its screen's by its path; Playlist keeps no owner and nothing asks for one. */
    public PlaylistExpander setOwner(String owner) {
        return this;
    }

    public PlaylistExpander setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        return this;
    }

    public PlaylistExpander setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistExpander withDescription(String description) {
        this.description = description;
        return this;
    }

    /** Tracks the list starts with, ahead of the entries added from arrays. */
    public PlaylistExpander withTracks(List<AudioItem> tracks) {
        this.tracks.addAll(tracks);
        return this;
    }

    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        int count = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
        for (int i = 0; i < count; i++) {
            entries.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
        }
        return this;
    }

    /**
     * The list in the play order and repeat mode given, or null when it cannot be built here (a
     * remote playlist in the screens' form), a fetch failed, or the expander was cancelled.
     */
    public Playlist build() {
        moveTo(TaskState.RUNNING);
        List<AudioItem> items = new ArrayList<AudioItem>(tracks);
        try {
            for (String[] entry : entries) {
                if (state == TaskState.CANCELLED) {
                    return null;
                }
                TrackType type = TrackType.valueOf(entry[3].trim().toUpperCase(Locale.US));
                if (type != TrackType.PLAYLIST) {
                    items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                } else if (fetchesPlaylists) {
                    addPlaylistEntries(entry, items);
                } else {
                    moveTo(TaskState.FINISHED);
                    return null;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            moveTo(TaskState.FAILED);
            return null;
        }
        if (state == TaskState.CANCELLED) {
            return null;
        }
        int slash = id.indexOf('/');
        Playlist playlist = new Playlist(id, name, description, slash > 0 ? id.substring(0, slash) : "", items);
        playlist.setPlayOrder(playOrder);
        if (playOrder == PlayOrder.SHUFFLE) {
            playlist.shuffle();
        }
        playlist.setRepeatMode(repeatMode);
        moveTo(TaskState.FINISHED);
        return playlist;
    }

    /**
     * Fetches an M3U playlist and adds its entries: a #EXTINF duration of -1 marks a live stream,
     * any other entry is a remote file. The #EXTINF title names the entry, else the playlist's.
     */
    private void addPlaylistEntries(String[] entry, List<AudioItem> items) throws IOException {
        URL url = new URL(entry[0]);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String title = null;
            boolean live = false;
            String line;
            while ((line = reader.readLine()) != null && state != TaskState.CANCELLED) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    String info = line.substring("#EXTINF:".length());
                    int comma = info.indexOf(',');
                    live = "-1".equals(info.split("[\\s,]", 2)[0]);
                    title = comma >= 0 ? info.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(new URL(url, line).toString(), title != null ? title : entry[1], entry[2],
                            live ? TrackType.STREAM : TrackType.REMOTE));
                    title = null;
                    live = false;
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private synchronized void moveTo(TaskState next) {
        if (state != TaskState.CANCELLED) {
            state = next;
        }
    }

    public synchronized void cancel() {
        state = TaskState.CANCELLED;
    }

    public boolean isCancelled() {
        return state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return state == TaskState.RUNNING;
    }
}
