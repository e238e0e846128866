/*
 * Turns the playback service's broadcasts into updates on the owning Audio72647 screen. State
 * changes set the play/pause buttons, the blinking time and the seek bar. Position changes move
 * the seek bar and the elapsed-time label, and now-playing text and error messages go to the track
 * title. The owner registers it in onStart for five actions and unregisters it in onStop. It reads
 * and writes the owner's package-visible members, such as audioService, seekBar and statusText,
 * directly.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio72647$AudioServiceReceiver
extends BroadcastReceiver {
    final Audio72647 owner;

    public Audio72647$AudioServiceReceiver(Audio72647 audio72647) {
        this.owner = audio72647;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every broadcast is ignored unless the service holds the same tracks as the owner's list,
        // so playback of some other list never changes this screen.
        if (this.owner.isPlayingPlaylist()) {
            if ("com.li.fayrouze.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.li.fayrouze.extra.STATE");
                intent.getIntExtra("com.li.fayrouze.extra.PLAYER_TYPE", 0);
                // PlaybackState.valueOf needs the extra to hold the exact name of a constant; a
                // missing or unknown name throws instead of reaching the default branch.
                switch (PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (this.owner.audioService != null) {
                            this.owner.setTrackTitle(this.owner.audioService.getNowPlayingText());
                        }
                        this.owner.updatePlayPauseButtons(true);
                        this.owner.stopTimeBlink();
                        if (this.owner.seekBar != null) {
                            this.owner.seekBar.setProgress(0);
                        }
                        this.owner.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        this.owner.resetProgress();
                        this.owner.updatePlayPauseButtons(false);
                        this.owner.stopTimeBlink();
                        // The title is blanked only when it is not already the no_track text, so a
                        // "no track" message stays visible after a stop.
                        if (this.owner.statusText != null && !this.owner.statusText.equals(this.owner.getString(R.string.no_track))) {
                            this.owner.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        this.owner.refreshSeekBar();
                        this.owner.updatePlayPauseButtons(true);
                        this.owner.stopTimeBlink();
                        break;
                    }
                    case Paused: {
                        this.owner.updatePlayPauseButtons(false);
                        this.owner.startTimeBlink();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Whatever the new state, the list is redrawn so its rows can show the change.
                BaseAdapter listAdapter = (BaseAdapter)this.owner.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            } else if ("com.li.fayrouze.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.owner.seekBar != null) {
                    int position = intent.getIntExtra("com.li.fayrouze.extra.SEEK_POSITION", 0);
                    this.owner.seekBar.setProgress(position);
                    this.owner.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.li.fayrouze.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A real text is still
                // blanked while the service is stopped, unless the title currently shows no_track.
                if (text != null && text.length() != 0) {
                    if (this.owner.audioService != null && this.owner.audioService.getState() == PlaybackState.Stopped && this.owner.statusText != null && !this.owner.statusText.equals(this.owner.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = this.owner.getString(R.string.no_track);
                }
                this.owner.setTrackTitle(text);
            } else if (!"com.li.fayrouze.broadcast.TRACK_CHANGED".equals(action)
                    && "com.li.fayrouze.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.li.fayrouze.extra.ERROR_MESSAGE");
                if (message != null) {
                    this.owner.setTrackTitle(message);
                }
            }
        }
    }

}
