/*
 * Cancel listener for a dialog. When the user cancels the dialog, it clears the activity's flag
 * that track info is shown.
 */
package com.li.fayrouze;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
   final Audio72647 activity;

   CancelDialogListener(Audio72647 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      activity.trackInfoShown = false;
   }
}
