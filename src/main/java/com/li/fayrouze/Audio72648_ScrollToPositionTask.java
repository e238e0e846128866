/*
 * Runnable that scrolls the given scroll view to the activity's stored track-info vertical offset,
 * with x fixed at 0.
 */
package com.li.fayrouze;

import android.widget.ScrollView;

final class Audio72648_ScrollToPositionTask implements Runnable {
   final Audio72648 activity;
   final ScrollView scrollView;


   Audio72648_ScrollToPositionTask(Audio72648 activity, ScrollView scrollView) {
      this.activity = activity;
      this.scrollView = scrollView;
   }

   @Override
   public final void run() {
      scrollView.scrollTo(0, activity.trackInfoScrollY);
   }
}
