package com.li.fayrouze;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its playing position: the items in list order, the order they
 * play in (list order, or a shuffled order), the current item, the repeat mode and the player
 * state the list was last played with. The id names the screen's list, so two lists built from the
 * same screen's tracks are the same playlist.
 */
public final class Playlist {

    private final String id;
    private final String name;
    private final String description;
    private final String folder;
    private final List<AudioItem> items;
    /** Positions into items in the order they play; PlaylistFileStore saves and restores it. */
    final List<Integer> order = new ArrayList<Integer>();
    private int currentIndex = -1;
    private PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;

    Playlist(String id, String name, String description, String folder, List<AudioItem> items) {
        this.id = id != null ? id : "";
        this.name = name != null ? name : "";
        this.description = description != null ? description : "";
        this.folder = folder;
        this.items = new ArrayList<AudioItem>(items);
        for (int i = 0; i < this.items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * True when the screen's track types name an entry that the playlist manager must expand
     * (a remote playlist) before the list can be built.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        String[] types = context.getResources().getStringArray(typesId);
        String[] files = context.getResources().getStringArray(filesId);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.PLAYLIST.name().equalsIgnoreCase(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The assets folder that the list's bundled tracks are relative to; may be null or "". */
    public String getFolder() {
        return folder;
    }

    public List<AudioItem> getTracks() {
        return Collections.unmodifiableList(items);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at a list position, or null out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getUri() : null;
    }

    /** The list position of the current item, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public PlayOrder getPlayOrder() {
        return playOrder;
    }

    /** Sequential order plays the list order; shuffle keeps the order until shuffle() is called. */
    public void setPlayOrder(PlayOrder playOrder) {
        this.playOrder = playOrder;
        if (playOrder == PlayOrder.SEQUENTIAL) {
            Collections.sort(order);
        }
    }

    /** A new random play order that starts with the current item, so playback goes on from it. */
    public void shuffle() {
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaybackState getState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
    }

    /**
     * Moves to the next track in play order. Past the last track only ALL_TRACKS starts over; a
     * track that ended is played again under ONE_TRACK. Returns false when the list stays where
     * it is because it is empty or at its end.
     */
    public boolean advance(PlaylistAdvance advance) {
        if (items.isEmpty()) {
            return false;
        }
        if (advance == PlaylistAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first only ALL_TRACKS wraps round. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** The same list object, as handed between a screen and the service. */
    public boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    /** Built for the same screen list (the same id), whatever its order and position. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same tracks in the same list order. */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).getUri().equals(other.items.get(i).getUri())) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks playing in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (!hasSameTracks(other)) {
            return false;
        }
        return order.equals(other.order);
    }
}
