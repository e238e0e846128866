package com.li.fayrouze;

import android.content.DialogInterface;

/**
 * Cancel of Audio72654's "getting track info" dialog (3): stops the running info fetch and forgets
 * the pending item.
 */
final class GettingTrackInfoCancelListener implements DialogInterface.OnCancelListener {

    final Audio72654 activity;

    GettingTrackInfoCancelListener(Audio72654 activity) {
        this.activity = activity;
    }

    public void onCancel(DialogInterface dialog) {
        // Does nothing when no fetch is running.
        if (this.activity.metadataTask != null) {
            this.activity.metadataTask.cancel(true);
            this.activity.pendingItem = null;
            this.activity.metadataTask = null;
            this.activity.removeDialog(3);
        }
    }

}
