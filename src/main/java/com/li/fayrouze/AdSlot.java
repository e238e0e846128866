package com.li.fayrouze;

/**
 * A place in a screen where a fallback network may show its ad (FallbackNetwork.tryShowInGroup).
 */
public final class AdSlot {
}
