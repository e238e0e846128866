/*
 * Turns user drags of the seek bar into seeks and time-label updates for the Audio72654 activity.
 */
package com.li.fayrouze;

import android.widget.SeekBar;

final class Audio72654_SeekListener implements SeekBar.OnSeekBarChangeListener {

   final Audio72654 activity;
	
   Audio72654_SeekListener(Audio72654 activity) {
	   this.activity = activity;
   }

   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		
      // Programmatic progress changes are ignored. A drag seeks only when this activity's playlist
      // is the one playing, but the label follows the thumb either way.
      if (fromUser && this.activity.audioService != null) {

         if (this.activity.isPlayingPlaylist()) {
            this.activity.audioService.seekTo(progress);
         }
			
         this.activity.setTimeCurrent(TimeFormatter.format(progress));

      }

   }
	
   public void onStartTrackingTouch(SeekBar seekBar) {
	   // no-op
   }
	
   public void onStopTrackingTouch(SeekBar seekBar) {
	   // no-op
   }
	
}
