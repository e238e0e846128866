package com.li.fayrouze;

/**
 * What happens at the end of a track or of the playlist. Stored by name under REPEAT_MODE.
 */
public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
