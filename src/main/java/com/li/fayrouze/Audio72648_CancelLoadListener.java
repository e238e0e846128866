/*
 * Cancel listener for the loading dialog. If an info fetch is running, it cancels the fetch with
 * interruption, clears the pending item and the task reference, and removes dialog 3. Without a
 * running fetch it does nothing.
 */
package com.li.fayrouze;

import android.content.DialogInterface;

final class Audio72648_CancelLoadListener implements DialogInterface.OnCancelListener {
   final Audio72648 activity;

   Audio72648_CancelLoadListener(Audio72648 activity) {
      this.activity = activity;
   }

   @Override
   public final void onCancel(DialogInterface dialog) {
      if (activity.infoTask != null) {
         activity.infoTask.cancel(true);
         activity.pendingInfoItem = null;
         activity.infoTask = null;
         activity.removeDialog(3);
      }

   }
}
