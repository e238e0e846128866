package com.li.fayrouze;

/**
 * Stand-in for the app's analytics service (usage statistics sent to an outside server), which
 * cannot be had here. Analytics is never enabled: no statistic is ever sent.
 */
final class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    /**
     * Always false: there is no analytics service behind this stand-in.
     */
    static boolean isEnabled() {
        return false;
    }
}
