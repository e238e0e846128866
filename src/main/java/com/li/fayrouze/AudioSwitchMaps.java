/*
 * Declares an empty package-private final class with no declared fields or methods.
 */
package com.li.fayrouze;

final class AudioSwitchMaps {}
