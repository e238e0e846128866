package com.li.fayrouze;

/**
 * Status of one cache entry. The download statuses are set by AudioCacheService and its
 * downloader receiver; PLAYING, STREAMING, STOPPED and PAUSED are set by the screens' cache
 * reconcile tasks from the audio service's state. STATUS_CHANGE broadcasts carry the name.
 */
public enum CacheState {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    STOPPED,
    PAUSED
}
