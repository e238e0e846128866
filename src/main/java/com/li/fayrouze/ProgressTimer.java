package com.li.fayrouze;

import android.os.Handler;
import android.os.Looper;

/**
 * While started, runs its runnable on the main thread every half second (the screens blink their
 * elapsed-time label with it).
 */
public final class ProgressTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public ProgressTimer(final Runnable runnable) {
        this.runnable = runnable;
    }

    /** Starting a started timer restarts its interval, so it never runs twice per interval. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
