package com.li.fayrouze;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists produced by the manager service. The playlist arrives through the static
 * getCurrentPlaylist, not in the intent.
 */
public class Audio72648$PlaylistManagerReceiver extends BroadcastReceiver 
{
  final Audio72648 activity;
	// Konstruktor
  public Audio72648$PlaylistManagerReceiver(Audio72648 activity) 
  {
		this.activity = activity;
	}
	
  @Override
  public void onReceive(Context context, Intent intent) 
  {
  	String intentAction = intent.getAction();
  	if ("com.li.fayrouze.Audio72648.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) 
  	{
  		// Spelar servicen upp vår spellista (eller ingen alls)?
  		boolean playlistWasPlaying = true;
  		// Computed before activity.playlist is replaced, so it compares against the old list. It
  		// is true when the service has no playlist and false when no service is bound.
  		if ((activity.audioService != null) && 
  				((activity.audioService.getPlaylist() == null) || 
  						activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) 
  		{
  			playlistWasPlaying = true;
  		} 
  		else 
  		{
  			playlistWasPlaying = false;
  		}
  		RepeatMode repeatMode = activity.getRepeatMode();
  		PlayOrder playlistMode = activity.getPlaylistMode();
  		Playlist loadedPlaylist;
  		loadedPlaylist = Audio72648_PlaylistManager.getCurrentPlaylist();
  		if (loadedPlaylist != null) 
  		{
  			activity.playlist = loadedPlaylist;
  			// Ställ in upprepningsläget
  			activity.playlist.setRepeatMode(repeatMode);
  			// Tillämpa spelordningen
  			activity.playlist.setPlayOrder(playlistMode);
  			// Synka servicens spellista
  			activity.syncServicePlaylist(activity.playlist);
  			// Uppdatera listan
  			activity.updatePlaylistView(activity.getListView());
  			// Uppdatera indikatorerna
  			activity.updateShuffleIndicator(activity.getPlaylistMode());
  			activity.updateRepeatIndicator(activity.getRepeatMode());
  			// Spara spellistan
  		  activity.savePlaylist();
  			// Reached only with a bound service, since playlistWasPlaying is false without one.
  			if (playlistWasPlaying) 
  			{
  				// Ge servicen den nya spellistan
  				activity.audioService.setPlaylist(activity.playlist);
  				// Tillämpa ändringarna i servicen
  				activity.audioService.syncPlaylist();
  			}
  			// Uppdatera kontrollerna
  			activity.updateSeekBar();
  			// A paused service shows no advancing time, so the elapsed time blinks instead.
  			if ((activity.audioService != null) && 
  					activity.isPlayingPlaylist() &&
  					(activity.audioService.getState() == PlaybackState.Paused))  
  			{
  				if (activity.progressIndicator != null) 
  				{
  					activity.progressIndicator.start();
  				}
  			}
  		}
  	} 
  	else if ("com.li.fayrouze.Audio72648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) 
  	{
  		// Spellistan kunde inte läsas in
  		activity.expandPlaylist();
  	} 
  	else if ("com.li.fayrouze.Audio72648.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) 
  	{
  		// Spellistan har expanderats
  		boolean playlistWasPlaying = true;
  		if ((activity.audioService != null) && 
  				((activity.audioService.getPlaylist() == null) || 
  						activity.audioService.getPlaylist().isSamePlaylist(activity.playlist))) 
  		{
  			playlistWasPlaying = true;
  		} 
  		else 
  		{
  			playlistWasPlaying = false;
  		}
  		RepeatMode repeatMode = activity.getRepeatMode();
  		PlayOrder playlistMode = activity.getPlaylistMode();
  		Playlist loadedPlaylist;
  		loadedPlaylist = Audio72648_PlaylistManager.getCurrentPlaylist();
  		if (loadedPlaylist != null) 
  		{
  			activity.playlist = loadedPlaylist;
  			// Ställ in upprepningsläget
  			activity.playlist.setRepeatMode(repeatMode);
  			// Tillämpa spelordningen
  			activity.playlist.setPlayOrder(playlistMode);
  			// Synka servicens spellista
  			activity.syncServicePlaylist(activity.playlist);
  			// Uppdatera listan
  			activity.updatePlaylistView(activity.getListView());
  			// Uppdatera indikatorerna
  			activity.updateShuffleIndicator(activity.getPlaylistMode());
  			activity.updateRepeatIndicator(activity.getRepeatMode());
  			if (playlistWasPlaying) 
  			{
  				// Ge servicen den nya spellistan
  				activity.audioService.setPlaylist(activity.playlist);
  				// Tillämpa ändringarna i servicen
  				activity.audioService.syncPlaylist();
  			}
  		}
  		// Dölj indikatorn
  		activity.hideProgressIndicator();
  	}
  	else if ("com.li.fayrouze.Audio72648.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) 
  	{
  		// Ingen åtgärd
  	} 
  	else if ("com.li.fayrouze.Audio72648.PlaylistManager.broadcast.ERROR".equals(intentAction)) 
  	{
  		String status = intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.STATUS");
  		if (status != null) 
  		{
  			// An unknown status name makes valueOf throw IllegalArgumentException. Only
  			// ERROR_EXPANDING changes the display.
  			PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
  			switch (playlistStatus) 
  			{
  				case ERROR_EXPANDING: 
  					// Dölj indikatorn
  					activity.hideProgressIndicator();
  					break;
  				default: 
  					break;
  			}
  		}
  	} 
  }
}
