package com.li.fayrouze;

/**
 * Stand-in for the fallback network that wraps the AdMob (Google Mobile Ads) SDK, which cannot be
 * had here: never available, it shows nothing.
 */
public final class AdMobNetwork extends UnavailableNetwork {
}
