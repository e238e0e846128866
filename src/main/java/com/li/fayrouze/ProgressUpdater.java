/*
 * Copies the service's playback position into the seek bar and time label, then reposts the
 * activity's progressUpdater on the seek bar after 1000 ms while the service reports playing.
 */
package com.li.fayrouze;

final class ProgressUpdater implements Runnable {
	
	final Audio72649 activity;
	
	ProgressUpdater(Audio72649 activity) {
		this.activity = activity;
	}
	
   public void run() {
		
      if (this.activity.audioService != null) {
			
         if (this.activity.seekBar != null) {
				
            int position = this.activity.audioService.getCurrentPosition();
            // A position of -1 shows 0:00 in the label.
            if (position != -1) {
					
               this.activity.seekBar.setProgress(position);
               this.activity.setCurrentTime(TimeFormatter.format(position));
					
            } else {
					
               this.activity.seekBar.setProgress(position);
               this.activity.setCurrentTime("0:00");
               
            }
				
            // Once playback stops, no repost is made and the updates end.
            if (this.activity.audioService.isPlaying()) {
               this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
            }
				
         }
			
      }
		
   }
	
}
