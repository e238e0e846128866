package com.li.fayrouze;

/**
 * The kind of a playlist entry, named in the screens' _track_types arrays by its lower-case name:
 * a track bundled in the app's assets, a file on the device, a remote audio file (downloadable into
 * the cache), a live stream, or a remote M3U playlist that the playlist manager expands into tracks.
 */
public enum TrackType {
    ASSET,
    FILE,
    REMOTE,
    STREAM,
    PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    /** Assets and device files play without the network. */
    public boolean isLocal() {
        return this == ASSET || this == FILE;
    }
}
