/*
 * Click listener for a dialog button. It clears the activity's track-info-shown flag, so the info
 * dialog counts as closed.
 */
package com.li.fayrouze;

import android.content.DialogInterface;

final class ConfirmDialogListener implements DialogInterface.OnClickListener {
   final Audio72647 activity;

   ConfirmDialogListener(Audio72647 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      activity.trackInfoShown = false;
   }
}
