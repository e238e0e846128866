package com.li.fayrouze;

import android.widget.Toast;

/**
 * Posted by Audio72654 when dialog 3 opens with no item to fetch: closes dialog 3 and reports the
 * failure with a long toast.
 */
final class ClearPendingItemRunnable implements Runnable {

    final Audio72654 activity;

    ClearPendingItemRunnable(Audio72654 activity) {
        this.activity = activity;
    }

    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
