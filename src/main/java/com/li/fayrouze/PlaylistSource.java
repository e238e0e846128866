package com.li.fayrouze;

/**
 * Where a screen's playlist comes from: built from the screen's track arrays.
 */
public enum PlaylistSource {
    AUTOMATIC
}
