/*
 * Turns user drags on a seek bar into seeks on the owner's audio service and keeps the owner's
 * time label in step.
 */
package com.li.fayrouze;

import android.widget.SeekBar;

final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final Audio72647 owner;

    SeekBarListener(final Audio72647 owner) {
        this.owner = owner;
    }

    @SuppressWarnings("synthetic-access")
	@Override
    public final void onProgressChanged(final SeekBar seekBar,
            final int progress, final boolean fromUser) {
    	// Changes made from code, or made while audioService is null, are ignored; the label still
    	// updates when no playlist is playing and no seek is sent.
    	if (fromUser && owner.audioService != null) {
    		if(owner.isPlayingPlaylist()) {
    		owner.audioService.seekTo(progress);
    		}
    		owner.setCurrentTime(TimeFormatter.format(progress));
    	}
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
