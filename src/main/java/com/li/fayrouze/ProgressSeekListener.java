/*
 * Seek bar listener that ignores changes not made by the user. A user drag always updates the time
 * label to the chosen position. It seeks the service only when isPlayingPlaylist() holds, and does
 * nothing if no service is set.
 */
package com.li.fayrouze;

import android.widget.SeekBar;

final class ProgressSeekListener implements SeekBar.OnSeekBarChangeListener {
   final Audio72648 activity;

   ProgressSeekListener(Audio72648 activity) {
      this.activity = activity;
   }

   @Override
   public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if (fromUser && activity.audioService != null) {
         if (activity.isPlayingPlaylist()) {
            activity.audioService.seekTo(progress);
         }

         activity.setCurrentTimeText(TimeFormatter.format(progress));
      }

   }

   @Override
   public final void onStartTrackingTouch(SeekBar seekBar) {}
   @Override
   public final void onStopTrackingTouch(SeekBar seekBar) {}
}
