package com.li.fayrouze;

import android.content.DialogInterface;

/**
 * Cancel of Audio72654's track info dialog (2): clears showingTrackInfo, the same as OK.
 */
final class TrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Audio72654 activity;

    TrackInfoCancelListener(Audio72654 activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        this.activity.showingTrackInfo = false;
    }

}
