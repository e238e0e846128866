package com.li.fayrouze;

/**
 * Stand-in for the fallback network that wraps the StartApp SDK, which cannot be had here: never
 * available, it shows nothing.
 */
public final class StartAppNetwork extends UnavailableNetwork {
}
