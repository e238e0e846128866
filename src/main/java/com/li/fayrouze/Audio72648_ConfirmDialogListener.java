/*
 * Click listener for a dialog button. It clears the activity's track-info-showing flag, so the
 * info dialog counts as closed.
 */
package com.li.fayrouze;

import android.content.DialogInterface;

final class Audio72648_ConfirmDialogListener implements DialogInterface.OnClickListener {

   final Audio72648 activity;

   Audio72648_ConfirmDialogListener(Audio72648 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      activity.showingTrackInfo = false;
   }
}
