/*
 * Cancel listener for a dialog. When the user cancels the dialog, it clears the activity's flag
 * that track info is showing.
 */
package com.li.fayrouze;

import android.content.DialogInterface;

final class Audio72648_CancelDialogListener implements DialogInterface.OnCancelListener {
   final Audio72648 activity;

   Audio72648_CancelDialogListener(Audio72648 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      activity.showingTrackInfo = false;
   }
}
