package com.li.fayrouze;

/**
 * How the screens' player plays; PodcastPreferences gives the stored one.
 */
public enum PlayerType {
    STREAM
}
