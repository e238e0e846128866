/*
 * Reads the service's position into the seek bar and time text, then reposts itself each second
 * while playback runs, so a single post keeps the display current until playing stops.
 */
package com.li.fayrouze;

/**
 * Seek-bar refresher for Audio72654. A position of -1 shows "0:00". Without a seek bar it does
 * nothing.
 */
final class Audio72654_ProgressUpdater implements Runnable {

    final Audio72654 activity;

    Audio72654_ProgressUpdater(Audio72654 activity) {
        this.activity = activity;
    }

    public void run() {

        if (this.activity.audioService != null && this.activity.seekBar != null) {

            int position = this.activity.audioService.getCurrentPosition();
            if (position != -1) {
                this.activity.seekBar.setProgress(position);
                this.activity.setTimeCurrent(TimeFormatter.format(position));
            } else {
                this.activity.seekBar.setProgress(position);
                this.activity.setTimeCurrent("0:00");
            }

            if (this.activity.audioService.isPlaying()) {
                // Posts the activity's progressUpdater field rather than this instance; once the
                // service is not playing, no further post follows.
                this.activity.seekBar.postDelayed(this.activity.progressUpdater, 1000);
            }

        }

    }

}
