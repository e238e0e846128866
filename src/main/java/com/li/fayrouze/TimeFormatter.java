package com.li.fayrouze;

/**
 * Formats a position or duration for the screens' time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Minutes and seconds as "m:ss"; an unknown time (-1) gives "0:00".
     */
    public static String format(final int ms) {
        final int seconds = ms / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
