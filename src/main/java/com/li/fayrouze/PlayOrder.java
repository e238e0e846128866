package com.li.fayrouze;

/**
 * The order in which a playlist plays its tracks. Stored by name under PLAYLIST_MODE.
 */
public enum PlayOrder {
    SEQUENTIAL,
    SHUFFLE
}
