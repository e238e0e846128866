/*
 * Runnable that reads the playback position and moves the seek bar and time label to it. It
 * reposts the activity's progress updater one second later only while the service is playing, so
 * refreshing stops once playback stops.
 */
package com.li.fayrouze;

/**
 * Seek-bar refresher for Audio72647. A position of -1 shows "0:00". Without a seek bar it does
 * nothing.
 */
final class AudioProgressTask implements Runnable {
   final Audio72647 activity;

   AudioProgressTask(Audio72647 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      if (activity.audioService != null) {
         if (activity.seekBar != null) {
            int currentPosition = activity.audioService.getCurrentPosition();
            if (currentPosition != -1) {
               activity.seekBar.setProgress(currentPosition);
               activity.setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
               // The bar still receives -1 here; only the label text is replaced.
               activity.seekBar.setProgress(currentPosition);
               activity.setCurrentTime("0:00");
            }
            // A paused or stopped service ends the reposting.
            if (activity.audioService.isPlaying()) {
               activity.seekBar.postDelayed(activity.progressUpdater, 1000L);
            }
         }
      }
   }
}
