/*
 * Runnable that reads the playback position and moves the seek bar and current-time text to it. It
 * reposts the activity's progress updater one second later only while the service is playing, so
 * the refresh loop ends once playback stops.
 */
package com.li.fayrouze;

/**
 * Seek-bar refresher for Audio72648. A position of -1 shows "0:00". Without a seek bar it does
 * nothing.
 */
final class ProgressUpdateTask implements Runnable {
   final Audio72648 activity;

   ProgressUpdateTask(Audio72648 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if (activity.audioService != null) {
         if (activity.seekBar != null) {
            int currentPosition = activity.audioService.getCurrentPosition();
            if (currentPosition != -1) {
               activity.seekBar.setProgress(currentPosition);
               activity.setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
               // The bar still receives -1 here; only the text shows zero.
               activity.seekBar.setProgress(currentPosition);
               activity.setCurrentTimeText("0:00");
            }

            // A paused or stopped service ends the reposting.
            if (activity.audioService.isPlaying()) {
               activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
         }
      }
   }
}
