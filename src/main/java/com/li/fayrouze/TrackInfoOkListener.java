package com.li.fayrouze;

import android.content.DialogInterface;

/**
 * OK button of Audio72654's track info dialog (2): the dialog is no longer shown.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {

    final Audio72654 activity;

    TrackInfoOkListener(Audio72654 activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        this.activity.showingTrackInfo = false;
    }

}
