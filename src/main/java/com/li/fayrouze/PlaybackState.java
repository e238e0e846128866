package com.li.fayrouze;

/**
 * The state of the player. Its names travel in the STATE extra of the service's broadcasts and
 * are read back with valueOf, so they keep this spelling.
 */
public enum PlaybackState {
    Preparing,
    Stopped,
    Playing,
    Paused
}
