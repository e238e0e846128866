/*
 * Mirrors the playback service's broadcasts onto the activity's player controls: state changes,
 * seek position, now-playing text and error messages. Every broadcast is dropped unless
 * isPlayingPlaylist() says the activity's playlist is the one the service holds, so a list that is
 * not playing never shows another list's progress. The state branch resets or refreshes the seek
 * bar, elapsed time, play/pause buttons and the blinking timer, then redraws the list rows. It
 * writes straight into the activity's package-private fields and views, and tolerates those views
 * being null between onStop and the next lookup.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio72665$AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Activity whose fields and views are updated; fixed at construction.
     */
    final Audio72665 activity;

    public Audio72665$AudioServiceReceiver(Audio72665 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts about a different playlist are ignored entirely, including errors and title
        // text.
        if (activity.isPlayingPlaylist()) {
            if ("com.li.fayrouze.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.li.fayrouze.extra.STATE");
                intent.getIntExtra("com.li.fayrouze.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or names no PlaybackState
                // constant, so the sender must always fill it with a constant's name.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                case Stopped:
                    // seekBar may be null because onStop clears it, so the view is looked up again
                    // here before being reset to 0.
                    if (activity.seekBar == null) {
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeCurrent("0:00");
                    activity.updatePlayPauseButtons(false);
                    // Stopping the progress timer ends the paused-state blink; forcing the elapsed
                    // time VISIBLE keeps a blink that was mid-cycle from leaving it hidden.
                    if (activity.progressHelper != null && activity.timeCurrent != null) {
                        activity.progressHelper.stop();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    // clear the title unless it already shows "no track"
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;
                // Preparing shows the service's now-playing text and the pause button before audio
                // starts, and resets the position to 0 and "0:00" because the previous track's
                // position no longer applies.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    }
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressHelper != null && activity.timeCurrent != null) {
                        activity.progressHelper.stop();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }
                    activity.setTimeCurrent("0:00");
                    break;
                // updateSeekBar reads duration and position from the service and schedules the
                // once-a-second progress updater while playing.
                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressHelper != null && activity.timeCurrent != null) {
                        activity.progressHelper.stop();
                        activity.timeCurrent.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused starts the progress timer, whose runnable blinks the elapsed time;
                // Stopped, Preparing and Playing stop it again.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressHelper != null) {
                        activity.progressHelper.start();
                    }
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state, including the default case, so the adapter
                // can show the service's new state.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.li.fayrouze.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar is null rather than looking the view
                // up; the same value feeds both the bar and the elapsed-time text.
                if (activity.seekBar != null) {
                    int value = intent.getIntExtra("com.li.fayrouze.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(value);
                    activity.setTimeCurrent(TimeFormatter.format(value));
                }
            } else if ("com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.li.fayrouze.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string, so this branch never leaves
                // the title blank for lack of text.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
                        // check to see if this broadcast happened after we set state to stopped
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                            // When the text arrives after the service already reports Stopped and
                            // the title is not no_track, the title stays blank as the Stopped
                            // branch left it; a title showing no_track is replaced by the text.
                            text = "";
                        }
                    }
                }
                activity.setTrackTitle(text);
            } else if ("com.li.fayrouze.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.li.fayrouze.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place.
                if (text != null) {
                    activity.setTrackTitle(text);
                }
            }
        }
    }
}
