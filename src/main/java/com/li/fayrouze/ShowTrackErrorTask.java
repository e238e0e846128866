/*
 * Runnable that removes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.li.fayrouze;

import android.widget.Toast;

final class ShowTrackErrorTask implements Runnable {
   final Audio72647 activity;

   ShowTrackErrorTask(Audio72647 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
