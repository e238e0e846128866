package com.li.fayrouze;

/**
 * Stand-in for the fallback network that wraps the Millennial Media SDK, which cannot be had here:
 * never available, it shows nothing.
 */
public final class MillennialNetwork extends UnavailableNetwork {
}
