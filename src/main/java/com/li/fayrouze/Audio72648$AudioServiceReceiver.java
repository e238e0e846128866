/*
 * Turns playback broadcasts from the audio service into changes on the owning Audio72648 screen:
 * the play and pause buttons, the seek bar, the elapsed time, the blinking progress indicator, the
 * status line and the list rows. Every action is ignored unless activity.isPlayingPlaylist()
 * holds, so updates about another playlist leave this screen alone. STATE_CHANGED carries the
 * state as a name that is parsed back into a PlaybackState. POSITION_CHANGED carries a position
 * that feeds both the seek bar and the time label. NOW_PLAYING_TEXT_CHANGED and ERROR rewrite the
 * status line through setTrackTitle. The receiver keeps no state of its own beyond the activity
 * reference and works only on the activity's package-visible fields.
 */
package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Audio72648$AudioServiceReceiver extends BroadcastReceiver 
{
  // Realtidsmottagare
  final Audio72648 activity;
	// Konstruktor
  public Audio72648$AudioServiceReceiver(Audio72648 activity) 
  {
		this.activity = activity;
	}
	
  @Override
  public void onReceive(Context context, Intent intent) 
  {
	  String action = intent.getAction();
	  // Checked once before the action is looked at, so no branch below runs while the service is
	  // playing some other playlist or no service is connected.
	  boolean isPlayingPlaylist = activity.isPlayingPlaylist();
		if (isPlayingPlaylist) 
		{
		  if ("com.li.fayrouze.broadcast.STATE_CHANGED".equals(action)) 
		  {
		  	String stateName = intent.getStringExtra("com.li.fayrouze.extra.STATE");
		 	  intent.getIntExtra("com.li.fayrouze.extra.PLAYER_TYPE", 0);
		 	  // Ändra kontrollknapparnas tillstånd
		 	  PlaybackState newState = PlaybackState.valueOf(stateName);
		  	// The state name was parsed just above; a missing extra makes valueOf throw
		  	// NullPointerException and an unknown name throws IllegalArgumentException, both
		  	// before any view is touched.
		  	switch (newState) 
		  	{
		  		// Förbereder nästa spår
		  		case Preparing: 
					  // Ändra titeln
					  if (activity.audioService != null) 
					  {
					  	activity.setTrackTitle(activity.audioService.getNowPlayingText());
					  }
					  // Passing true shows the pause button while the next track loads, because
					  // isPlayingPlaylist, the other condition in updatePlayPauseButtons, already
					  // holds here.
					  activity.updatePlayPauseButtons(true);
					  // Ändra indikatorn
					  if ((activity.progressIndicator != null) && (activity.currentTimeView != null)) 
					  {
					  	// Stopping the blink timer and forcing the time label visible undoes a
					  	// blink phase that may have left the label hidden during a pause.
					  	activity.progressIndicator.stop();
					  	activity.currentTimeView.setVisibility(View.VISIBLE);
					  }
					  if (activity.seekBar != null) 
					  {
					  	activity.seekBar.setProgress(0);
					  }
					  activity.setCurrentTimeText("0:00");
					  break;
		  		// Spelar upp
		  		case Playing: 
		  		{
		  			{
		  			  // updateSeekBar reads duration and position from the service and schedules
		  			  // progressUpdater while it is playing, so the bar starts moving again.
		  			  activity.updateSeekBar();
		  			  activity.updatePlayPauseButtons(true);
		  			  // Ändra indikatorn
		  			  if ((activity.progressIndicator != null) && (activity.currentTimeView != null)) 
		  			  {
		  			  	activity.progressIndicator.stop();
		  			  	activity.currentTimeView.setVisibility(View.VISIBLE);
		  			  }
		  			  // This break is nested inside two blocks but still leaves the switch, so
		  			  // Playing does not fall through into Paused.
		  			  break;
		  			}
		  		}
		  		// Pausad
		  		case Paused: 
		  		{
		  			activity.updatePlayPauseButtons(false);
		  			// Ändra indikatorn
		  			if (activity.progressIndicator != null) 
		  			{
		  				// A paused track keeps the blink timer running so the frozen elapsed time
		  				// flashes.
		  				activity.progressIndicator.start();
		  			}
		  			break;
		  		}
		  		// Stoppad, återställ indikatorn
		  		case Stopped: 
		  		{
		  			// Återställ indikatorn
		  			if (activity.seekBar == null) 
		  			{
		  				// onStop sets seekBar to null, so it is looked up again here before being
		  				// reset to zero.
		  				activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
		  			}
		  			if (activity.seekBar != null) 
		  			{
		  				activity.seekBar.setProgress(0);
		  			}
		  			activity.setCurrentTimeText("0:00");
		  			// Återställ knapparna
		  			activity.updatePlayPauseButtons(false);
		  			// Ändra indikatorn
		  			if ((activity.progressIndicator != null) && (activity.currentTimeView != null)) 
		  			{
		  				activity.progressIndicator.stop();
		  				activity.currentTimeView.setVisibility(View.VISIBLE);
		  			}
		  			// Töm statusraden om den inte visar "inget spår"
		  			if ((activity.statusText != null) && 
		  					(!activity.statusText.equals(activity.getString(R.string.no_track)))) 
		  			{
		  				// The status line is blanked unless it already shows the no_track string,
		  				// which is kept.
		  				activity.setTrackTitle("");
		  			}
		  			break;
		  		}
		  	}			  					  	
		  	// Notifiera listan
		  	BaseAdapter listAdapter = (BaseAdapter)activity.getListAdapter();
		  	// The list is redrawn after every state change so its rows reflect the new state.
		  	if (listAdapter != null) 
		  	{
		  		listAdapter.notifyDataSetChanged();
		  	} 
		  } 
		  else if ("com.li.fayrouze.broadcast.POSITION_CHANGED".equals(action)) 
		  {
		  	// Uppdatera positionen
		  	if (activity.seekBar != null) 
		  	{
		  		// Position updates are dropped while the seek bar reference is null, for example
		  		// after onStop cleared it.
		  		int seekPosition = intent.getIntExtra("com.li.fayrouze.extra.SEEK_POSITION", 0);
		  		activity.seekBar.setProgress(seekPosition);
		  		activity.setCurrentTimeText(TimeFormatter.format(seekPosition));
		  	} 
		  } 
		  else if ("com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) 
		  {
			  // Uppdatera statusraden
			  String nowPlayingText = intent.getStringExtra("com.li.fayrouze.extra.NOW_PLAYING_TEXT");
			  // A missing or empty text falls back to the no_track string.
			  if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) 
			  {
			  	nowPlayingText = activity.getString(R.string.no_track);
			  } 
			  else 
			  {
			  	// A non-empty text is still blanked when the service is stopped and the status
			  	// line does not already show no_track, matching the Stopped branch above.
			  	if ((activity.audioService != null) && (activity.audioService.getState() == PlaybackState.Stopped) &&
			  			(activity.statusText != null) && 
			  			(!activity.statusText.equals(activity.getString(R.string.no_track)))) 
			  	{
			  		// Inget spelas upp, töm texten
			  		nowPlayingText = "";
			  	}
			  }
			  activity.setTrackTitle(nowPlayingText);
			} 
		  else if ("com.li.fayrouze.broadcast.TRACK_CHANGED".equals(action)) 
		  {
		  	// Ingen åtgärd
		  } 
		  else if ("com.li.fayrouze.broadcast.ERROR".equals(action)) 
		  {
		  	// Visa felet i statusraden
		  	String errorMessage = intent.getStringExtra("com.li.fayrouze.extra.ERROR_MESSAGE");
		  	// A missing message leaves the status line unchanged.
		  	if (errorMessage != null) 
		  	{
		  		activity.setTrackTitle(errorMessage);
		  	}
		  }
		}
	}
}
