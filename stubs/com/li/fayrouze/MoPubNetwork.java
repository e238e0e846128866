package com.li.fayrouze;

/**
 * Stand-in for the fallback network that wraps the MoPub SDK, which cannot be had here: never
 * available, it shows nothing.
 */
public final class MoPubNetwork extends UnavailableNetwork {
}
