package com.li.fayrouze;

/**
 * Stand-in for the fallback network that wraps the MobFox SDK, which cannot be had here: never
 * available, it shows nothing.
 */
public final class MobFoxNetwork extends UnavailableNetwork {
}
