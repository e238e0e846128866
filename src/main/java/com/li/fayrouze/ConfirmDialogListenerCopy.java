package com.li.fayrouze;

import android.content.DialogInterface;

final class ConfirmDialogListenerCopy implements DialogInterface.OnClickListener {

   final Audio72648 activity;

   ConfirmDialogListenerCopy(Audio72648 activity) {
      this.activity = activity;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      // Any button, whatever which is, marks track info as no longer shown.
      activity.showingTrackInfo = false;
   }
}
