/*
 * Runnable that first applies the stored blink state to the current-time view and then flips that
 * state, so alternate runs show and hide the view. With no view, nothing changes, including the
 * state.
 */
package com.li.fayrouze;

import android.view.View;

final class BlinkTask implements Runnable {
   final Audio72648 activity;


   BlinkTask(Audio72648 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if (activity.currentTimeView != null) {
         if (activity.blinkVisible) {
            activity.currentTimeView.setVisibility(View.VISIBLE);
         } else {
            activity.currentTimeView.setVisibility(View.INVISIBLE);
         }

         activity.blinkVisible = !activity.blinkVisible;
      }

   }
}
