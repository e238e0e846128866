package com.li.fayrouze;

/**
 * The library a {@link TrackInfo} belongs to. Nothing constructs either class, so it holds nothing.
 */
final class Library {
}
