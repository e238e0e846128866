package com.li.fayrouze;

import android.graphics.Color;

/**
 * Parses the screens' colour strings.
 */
public final class ColorParser {

    private ColorParser() {
    }

    /**
     * "#rrggbb", "#aarrggbb" or a colour name; throws IllegalArgumentException for anything else.
     */
    public static int parseColor(final String color) {
        return Color.parseColor(color);
    }
}
