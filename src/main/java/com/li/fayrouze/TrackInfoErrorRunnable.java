/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * activity as the context.
 */
package com.li.fayrouze;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio72649 activity;

    TrackInfoErrorRunnable(Audio72649 activity) {
        this.activity = activity;
    }

    public void run() {

        this.activity.removeDialog(3);

        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

}
