package com.li.fayrouze;

/**
 * Stand-in for the fallback network that wraps the Google AdSense for mobile SDK, which cannot be
 * had here: never available, it shows nothing.
 */
public final class AdSenseNetwork extends UnavailableNetwork {
}
