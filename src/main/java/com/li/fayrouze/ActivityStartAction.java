package com.li.fayrouze;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an intent from an activity when run; ActivityLauncher hands it to LifecycleHelper.
 */
final class ActivityStartAction implements Runnable {

    private final Activity activity;
    private final Intent intent;

    ActivityStartAction(final Activity activity, final Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void run() {
        activity.startActivity(intent);
    }
}
