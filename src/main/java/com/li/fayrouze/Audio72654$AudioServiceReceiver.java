/*
 * Mirrors AudioService broadcasts onto the activity's controls, but only while the service holds
 * the activity's own playlist, as isPlayingPlaylist checks; otherwise every broadcast is dropped.
 * A state change updates the title, play and pause buttons, seek bar and blinking, then redraws
 * the list. Position and now-playing broadcasts update the elapsed time and the title, and an
 * error broadcast shows its message as the title.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio72654$AudioServiceReceiver extends BroadcastReceiver
{

    /**
     * The activity whose fields and UI methods this receiver drives; the activity registers it in
     * onStart and unregisters it in onStop.
     */
    final Audio72654 activity;

    public Audio72654$AudioServiceReceiver(Audio72654 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (activity.isPlayingPlaylist())
        {
            if ("com.li.fayrouze.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.li.fayrouze.extra.STATE");
                intent.getIntExtra("com.li.fayrouze.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlaybackState constant exactly: an unknown
                // name throws IllegalArgumentException, and a missing extra throws
                // NullPointerException.
                switch (PlaybackState.valueOf(state))
                {
                case Preparing:
                    if (activity.audioService != null)
                        activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                    if (activity.seekBar != null)
                        activity.seekBar.setProgress(0);
                    activity.setTimeCurrent("0:00");
                    break;

                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopBlinking();
                    // The title is blanked only when it is not already the no-track text, so that
                    // message stays visible after a stop.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        activity.setTrackTitle("");
                    break;

                case Playing:
                    activity.updateSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopBlinking();
                    break;

                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startBlinking();
                    break;

                default:
                    break;
                }
                // The list is redrawn after every state change so that row markers follow the new
                // state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if ("com.li.fayrouze.broadcast.POSITION_CHANGED".equals(action))
            {
                if (activity.seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.li.fayrouze.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(seekPosition);
                    activity.setTimeCurrent(TimeFormatter.format(seekPosition));
                }
            } else
            if ("com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.li.fayrouze.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no-track string. A real text is blanked when
                // the service is stopped and the title is not already the no-track string, which
                // matches the Stopped case above.
                if (text == null || text.length() == 0)
                    text = activity.getString(R.string.no_track);
                else
                if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    text = "";
                activity.setTrackTitle(text);
            } else
            if (!"com.li.fayrouze.broadcast.TRACK_CHANGED".equals(action) && "com.li.fayrouze.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.li.fayrouze.extra.ERROR_MESSAGE");
                if (message != null)
                    activity.setTrackTitle(message);
            }
        }
    }
}
