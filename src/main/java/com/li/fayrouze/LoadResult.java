package com.li.fayrouze;

/**
 * A live stream's figures from its station's status page. {@link #empty()} is one shared
 * instance that the screens compare by identity to mean "no figures".
 */
public final class LoadResult {

    private static final LoadResult EMPTY = new LoadResult("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    private final int streamStatus;
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;

    LoadResult(String songTitle, int streamStatus, int currentListeners, int uniqueListeners,
               int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle;
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    public static LoadResult empty() {
        return EMPTY;
    }

    /** The song now playing; never null, empty when the station names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** Nonzero while the station is on air. */
    public int getStreamStatus() {
        return streamStatus;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    /** In kbit/s. */
    public int getBitrate() {
        return bitrate;
    }
}
