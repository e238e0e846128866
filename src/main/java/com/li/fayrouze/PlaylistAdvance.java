package com.li.fayrouze;

/**
 * Why the playlist moves to its next track: the user asked for it, or the current track ended.
 * Repeating one track holds the current track only when it ended.
 */
public enum PlaylistAdvance {
    MANUAL,
    AUTOMATIC
}
