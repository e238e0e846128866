/*
 * A list screen that shows a playlist of tracks and drives playback through a bound AudioService,
 * with downloads going through a bound AudioCacheService and playlist loading, expanding and
 * saving done by Audio72648_PlaylistManager. onCreate either builds the playlist from resource
 * arrays or asks the manager for a saved copy; the results come back as broadcasts to
 * PlaylistManagerReceiver, which installs the list and hands it to the service. onStart binds both
 * services and registers three receivers, and onStop releases each of them, so broadcasts reach
 * the screen only while it is started. Shuffle and repeat settings are stored in shared
 * preferences by enum name and pushed to both the shown playlist and the service's copy. Track
 * details are fetched by background tasks started from onPrepareDialog and kept in fields so they
 * survive a rotation.
 */
package com.li.fayrouze;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

// Aktivitet som visar spellistan och styr uppspelningen
public class Audio72648 extends SherlockListActivity implements View.OnClickListener 
{
		// Grupper i kontextmenyn
		private static final int RINGTONE_GROUP = 1;
		/**
		 * The group id tags what a context menu item does, and the item id carries the adapter
		 * position; onContextItemSelected switches on the group.
		 */
		private static final int NOTIFICATION_GROUP = 2;
		private static final int ALARM_GROUP = 3;
		private static final int SHARE_GROUP = 4;
		private static final int DETAILS_GROUP = 6;
		/**
		 * onCreateContextMenu here adds items only for the details, ringtone, notification, alarm
		 * and share groups; the download, play, pause, stop, restart and delete groups are handled
		 * in onContextItemSelected if items carrying them arrive.
		 */
		private static final int DOWNLOAD_AND_PLAY_GROUP = 11;
		private static final int DOWNLOAD_ONLY_GROUP = 12;
		private static final int DOWNLOAD_CANCEL_GROUP = 13;
		private static final int PLAY_GROUP = 14;
		private static final int PLAY_IMMEDIATE_GROUP = 15;
		private static final int PAUSE_GROUP = 16;
		private static final int STOP_GROUP = 17;
		private static final int RESTART_GROUP = 18;
		private static final int DELETE_GROUP = 19;
		
		// Dialoger
		private static final int SHOW_ABOUT_DIALOG = 0;
		/**
		 * SHOW_LOAD_MESSAGE is shown from the details menu item, and its onPrepareDialog starts
		 * the fetch; SHOW_TRACK_INFO_DIALOG's onPrepareDialog fills the info view from the
		 * trackInfo fields.
		 */
		private static final int SHOW_TRACK_INFO_DIALOG = 2;
		private static final int SHOW_LOAD_MESSAGE = 3;
		
		// För att kunna byta layout under körning
		int themeMode = -1;
		
		// Playback
		// Hur strömmar vi?
		private PlayerType streamType = PlayerType.STREAM;
		
		// Status text
		String statusText;
		
		// Toast
		private Toast statusToast = null;
		/**
		 * The playlist shown in the list. It can be a different object from the service's
		 * playlist, and isSamePlaylist decides whether the service is playing this one.
		 */
		Playlist playlist;
		/**
		 * Cleared in onDestroy; code here checks it for null before use or goes through
		 * isPlayingPlaylist, which does.
		 */
		AudioService audioService;
	  private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	  
	  // Håller koll på om vi har konfigurerat om klassen (t.ex. byter skärm)
		private boolean retainingConfig;
		
		// Kopplar mellan UI och servicen
		private ServiceConnection playerConnection = new PlaybackServiceConnection(this);
		/**
		 * serviceBound and serviceBindRequested together keep onStart and playTrack from binding
		 * twice; onStop unbinds if either is set and then clears both.
		 */
		boolean serviceBound = false;
		private boolean serviceBindRequested = false;
		
		// Tar emot meddelanden från servicen
		private Audio72648$AudioServiceReceiver audioServiceReceiver;
		
		// Tittar efter uppdateringar i audiospelaren
		ProgressTimer progressIndicator = new ProgressTimer(new BlinkTask(this));
		
		private Audio72648$SetRingtoneReceiver setRingtoneReceiver;
		private Audio72648$PlaylistManagerReceiver playlistManagerReceiver;
		
		// Cachetjänsten
		private ServiceConnection cacheConnection = new CacheServiceConnection(this);
		/**
		 * When non-null, downloads, cancels and deletes are called on it directly; otherwise the
		 * same request is sent to AudioCacheService as a started intent.
		 */
		AudioCacheService cacheService;
		boolean cacheServiceBound = false;
		
		// Spellistdelen
		private View trackInfoView;
		CacheSyncTask cacheSyncTask;
		/**
		 * The running track-info fetch started in onPrepareDialog; postTrackInfo clears it, and
		 * onDestroy cancels and clears it.
		 */
		InfoTask infoTask;
		CacheBackend pendingPlaylistTask;
		
		/**
		 * List scroll state from onRestoreInstanceState; onResume applies it once and then drops
		 * it.
		 */
		private Parcelable listState;
		/**
		 * Added to adapter positions to get playlist indexes; no method in this class changes it
		 * from 0, so list row 3 is playlist item 3.
		 */
		private int listOffset;
		/**
		 * Result of Playlist.isExpandable on the track type and file arrays; it gates the load in
		 * onCreate, the reload in onRestart and the save in onStop.
		 */
		private boolean playlistExpandable;	
		/**
		 * Whether onCreateOptionsMenu keeps the refresh item; it is saved across rotation.
		 */
		private boolean needRefreshAction;
		/**
		 * Records a spinner request made before refreshMenuItem existed, so onCreateOptionsMenu
		 * can start the spinner once the item is found.
		 */
		private boolean refreshSpinning;
		private MenuItem refreshMenuItem;
		
		// Håller i audiospelaren, om vi vill byta position tillfälligt, t.ex drar progress bar till en ny position
		SeekBar seekBar;
		/**
		 * Elapsed-time label, looked up lazily by setCurrentTimeText; AudioServiceReceiver also
		 * forces it visible when the blink stops.
		 */
		TextView currentTimeView; 

		private TextView totalTimeView;
		/**
		 * Set to null to make the next updateSeekBar fetch the now-playing title again, and to
		 * make setTrackTitle look the view up again.
		 */
		private TextView trackTitleView;
		
		private ImageView backgroundImage;
		
		/**
		 * Play and pause are two buttons swapped by visibility; updatePlayPauseButtons shows one
		 * and hides the other.
		 */
		private ImageButton playButton;
		private ImageButton pauseButton;
		
		// Currently active menu options
		private boolean ringtoneEnabled = true;
		private boolean notificationEnabled = true;
		private boolean alarmEnabled = true;
		private boolean shareEnabled = true;
		/**
		 * shareMenuEnabled controls the action bar share item, while shareEnabled controls the
		 * share entry in the context menu.
		 */
		private boolean shareMenuEnabled = true;
		
		// The time label's blink phase while paused; BlinkTask flips it.
		boolean blinkVisible = false;
		
		// For posting class methods to the UI thread
		private final Handler uiHandler = new Handler();
  	// Runnable that updates the progress bar
		Runnable progressUpdater = new ProgressUpdateTask(this);
		
		// Id of the current screen orientation
		private int displayRotation = -1;
		
		static private boolean sFirstLaunch = true;
		
		// Track info data kept across configuration changes, such as a change in screen orientation
		int trackInfoScrollY;
		String trackInfoTitle;
		String trackInfoAlbum;
		String trackInfoArtist;
		String trackInfoYear;
		String trackInfoShoutcast;
		String trackInfoDescription;
		boolean showingTrackInfo;
		/**
		 * A URI that hasNewHtml compares against so a stream page is not fetched again; it is
		 * saved in instance state under the key LastBad7Html.
		 */
		volatile String lastBadHtml;
		/**
		 * The item whose details are being loaded. It is set before showDialog(SHOW_LOAD_MESSAGE),
		 * saved in instance state so a rotation during the fetch can resume it, and cleared when
		 * results are posted.
		 */
		AudioItem pendingInfoItem;
		
		// Ska spellistan synkas med servicen när listan visas första gången?
		boolean needsPlaylistSync;
		
		// Class methods
		@Override
		protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) 
		{
			super.onActivityResult(requestCode, resultCode, intent);
		}
		
		/**
		 * Formats an item for sharing. Title "Song" with artist "A" and year "1999" gives "Song
		 * (A, 1999)"; with only album "B" it gives "Song (B)"; with a title and showsUri the URI
		 * follows after a space. With no title the URI alone is used, or an empty string. The text
		 * is then wrapped in the listening_to string.
		 */
		private String buildNowPlayingText(final AudioItem item) 
		{
	    String artist, album, title, year;
	    boolean hasArtist, hasAlbum, hasTitle, hasYear, hasAdditionalInfo;
	 
	    if (item != null) 
	    {
				title = item.getTitle(); // Läs av låttiteln
				hasTitle = ((title != null) && (title.length() > 0));
				if (hasTitle) 
				{
		    	// Om det finns artist, album och år
		      artist	= item.getArtist();
					hasArtist = ((artist != null) && (artist.length() > 0));
		      album = item.getAlbum();
		      hasAlbum = ((album != null) && (album.length() > 0));
					year = item.getYear();
					hasYear = ((year != null) && (year.length() > 0));
					hasAdditionalInfo = (hasArtist || hasAlbum || hasYear);
					// Om det finns mer info...
					if (hasAdditionalInfo) 
					{
						// Lägg till det
						title += " (";
						if (hasArtist) 
						{
							// Lägg till artisten
							title += artist;
							if (hasAlbum) 
							{
								// Lägg till albumet
								title += ", " + album;
							}
							if (hasYear) 
							{
								// Lägg till året
								title += ", " + year;
							}
						} 
						else if (hasAlbum) 
						{
							// Lägg till albumet
							title += album;
							if (hasYear) 
							{
								// Lägg till året
								title += ", " + year;
							}
						} 
						else if (hasYear) 
						{
							// Vi har bara året
							title += year;
						}
						// Avsluta med en parentes.
						title += ")";
			    }
			    if (item.showsUri()) // Kolla om vi har filnamnet också
			    {
			    	// Om låtinfon fanns, lägg till ett mellanrum mellan den och filnamnet.
			    	if (title.length() > 0) 
			    	{
			    		title += " ";
			    	}
			    	// Lägg till filnamnet
			    	title += item.getUri();
			    }
		    }
				else 
				{
					// Ingen låttitel? Använd filnamnet, annars ett tomt fält.
					title = item.getUri();
					// A null or empty URI becomes an empty title rather than null, so the format
					// call always gets a string.
					if ((title == null) || (title.length() <= 0)) 
					{
						title = "";
					}
				}
		  } 
			else 
			{
				title = "";
			}
	    // Bygg texten som delas
	    return getString(R.string.listening_to, title);
		}
		
		/**
		 * Checks run in this order: external storage mounted, playlist present, index valid, not a
		 * live stream, and, for TYPE_RINGTONE only, hasTelephony(). Each failure shows its own
		 * toast. The copy itself is done by SetRingtoneService, and the result comes back as a
		 * broadcast to SetRingtoneReceiver.
		 */
		private void setAsRingtone(final int position, final int ringtoneType) 
		{
			// getRingtoneTypeName throws IllegalArgumentException for any type other than the
			// three RingtoneManager constants that onContextItemSelected passes.
			boolean mediaIsMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
			if (mediaIsMounted) 
			{
				AudioItem sourceItem = null;
				if (playlist != null) 
				{
					if (playlist.isValidIndex(position)) 
					{
						sourceItem = playlist.getItem(position);
					}
					if (sourceItem != null) 
					{
						// Live streams are refused before the telephony check; notification and
						// alarm sounds go ahead on a device without telephony, and only
						// TYPE_RINGTONE is refused there.
						if (sourceItem.getType().isLiveStream()) 
						{
							Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
									getRingtoneTypeName(ringtoneType)), 
									Toast.LENGTH_LONG).show();
						} 
						else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) 
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} 
						else 
						{
							// The item, the playlist folder and the ringtone type go to
							// SetRingtoneService as extras; this method does not wait for the
							// result.
							Intent msgIntent = new Intent(this, SetRingtoneService.class);
							msgIntent.putExtra("com.li.fayrouze.SetRingtoneService.AUDIO_ITEM", sourceItem);
							msgIntent.putExtra("com.li.fayrouze.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							msgIntent.putExtra("com.li.fayrouze.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(msgIntent);
						}
					} 
					else 
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}	 															 
				else 
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} 
			else 
			{
				Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			}
		}
		
		/**
		 * Asks Audio72648_PlaylistManager to load the saved playlist file. maxAge is in
		 * milliseconds, so 86400000 accepts a file up to one day old, and onCreate passes 0 when
		 * track info is showing or pending. The outcome arrives as a PLAYLIST_LOADED or
		 * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
		 */
		private void startPlaylistLoad(final long maxAge) 
		{
			// Läs in den sparade spellistan i bakgrundstjänsten
			Intent dispatchIntent = new Intent("com.li.fayrouze.Audio72648.PlaylistManager.action.LOAD", null, this, Audio72648_PlaylistManager.class);
			dispatchIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", "Audio72648_playlist.json");
			dispatchIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
			startService(dispatchIntent);
		}
	 
		/**
		 * Attaches a new adapter or swaps the playlist into the existing one, then restores the
		 * scroll position saved by savePlaybackPosition. On the first display after a fresh start
		 * (needsPlaylistSync), playback restarts at track 0 if the service is playing, or if it is
		 * paused on a different playlist; paused on this same playlist, nothing is restarted. The
		 * flag is cleared only when both a playlist and a service exist, so a later call can still
		 * do the sync.
		 */
		void updatePlaylistView(final ListView listView) 
		{
			if (listView != null) 
			{
				if (getListAdapter() == null) 
				{
					// Attach a new adapter
					setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio72648));
				} 
				else 
				{
					PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
					if (adapter != null) 
					{
						adapter.setPlaylist(playlist);
					}
				}
				// Använd eventuell sparad position för att positionera listan
				SharedPreferences state = getPreferences(MODE_PRIVATE);
				if (state != null) 
				{
					// Defaults of 0 put the list at the top when nothing was saved.
					int listIndex = state.getInt("listIndex", 0);
					int listTop = state.getInt("listTop", 0);
					getListView().setSelectionFromTop(listIndex, listTop);
				}
				// Synka eventuellt med servicen
				if (needsPlaylistSync && (playlist != null) && (audioService != null)) 
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isCurrent = playlist.isSamePlaylist(servicePlaylist);
					// Starta om uppspelningen om servicen spelar upp, eller är pausad men inte spelar från den aktuella spellistan
					if (audioService.isPlaying() ||
							(audioService.isPaused() && !isCurrent)) 
					{
						playTrack(0);
					}
					needsPlaylistSync = false;
				}
			}
		}
		
		/**
		 * Fill in the track info fields from a track and its stream metadata.
		 */
		void applyTrackMetadata(final AudioItem item, final LoadResult result) 
		{
			// The empty marker is compared by identity with LoadResult.empty(); any other non-null
			// result has its fields used.
			if ((result != null) && (result != LoadResult.empty())) 
			{
				String newline = System.getProperty("line.separator");
				if (result.getSongTitle().length() > 0) 
				{
					// Title "Radio X" with song "Tune" becomes "Radio X", two line separators,
					// then "Tune".
					trackInfoTitle = item.getTitle() + newline + newline + result.getSongTitle();
				} 
				else 
				{
					trackInfoTitle = item.getTitle();
				}
				// Builds five lines: online or offline depending on whether getStreamStatus is
				// nonzero, then current and unique listeners, peak, maximum, and bitrate.
				trackInfoShoutcast = new StringBuilder()
						.append((result.getStreamStatus() != 0) ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
						.append(newline)
						.append(getString(R.string.metadata_current_listeners,
								result.getCurrentListeners(), result.getUniqueListeners()))
						.append(newline)
						.append(getString(R.string.metadata_peak_listeners, result.getPeakListeners()))
						.append(newline)
						.append(getString(R.string.metadata_max_listeners, result.getMaxListeners()))
						.append(newline)
						.append(getString(R.string.metadata_bitrate, result.getBitrate()))
						.toString();
			} 
			else 
			{
				trackInfoTitle = item.getTitle();
				trackInfoShoutcast = "";
			}
			// Artist, album and year are always blanked here, so onPrepareDialog hides those rows
			// for any item filled in by this method.
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.getDescription();
		}
		
		/**
		 * Clears the fetch bookkeeping first, so a rotation afterwards does not start the fetch
		 * again, then posts PlayTrackTask to the UI thread with the item and result.
		 */
		void postTrackInfo(final AudioItem item, final LoadResult result) 
		{
			infoTask = null;
			pendingInfoItem = null;
			if (uiHandler != null) 
			{
				uiHandler.post(new PlayTrackTask(this, item, result));
			}
		}

		void updateShuffleIndicator(final PlayOrder order) 
		{
			// Any order other than SHUFFLE shows the off icon.
			ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
			if (shuffleIndicator != null) 
			{
				switch (order) 
				{
					case SEQUENTIAL:
						shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
						break;
					case SHUFFLE:
						shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
						break;
					default:
						shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
						break;
				}
			}
		}
		
		/**
		 * The displayed playlist is changed first, then the service's copy. A service playlist
		 * that hasSameOrder the local one is not shuffled a second time; otherwise it is
		 * shuffled on its own. The mode is stored by enum name, and getPlaylistMode reads it back
		 * with valueOf, so renaming a PlayOrder constant breaks stored settings.
		 */
		private void setPlaylistMode(final PlayOrder order, final String message) 
		{
			Playlist servicePlaylist = null;
			// Applicera den nya flagga först på den spellistan vi visar
			if (playlist != null) 
			{
				playlist.setPlayOrder(order);
				if (order == PlayOrder.SHUFFLE) 
				{
					// The shown list is shuffled before the service copy is examined, so
					// hasSameOrder below compares against the newly shuffled order and a shared
					// list is not shuffled twice.
					playlist.shuffle();
				}
			}
			// Uppdatera sedan på serviceversionen av spellistan
			if (audioService != null) 
			{
				servicePlaylist = audioService.getPlaylist();
			}
			if (servicePlaylist != null) 
			{
				servicePlaylist.setPlayOrder(order);
				if (order == PlayOrder.SHUFFLE) 
				{
					// With no shown playlist there is nothing to compare with, so the service copy
					// is shuffled on its own.
					if (playlist == null) 
					{
						servicePlaylist.shuffle();
					} 
					else if (!servicePlaylist.hasSameOrder(playlist)) 
					{
						servicePlaylist.shuffle();
					}
				}
			}
			// Se till att indikatorn om spelordning uppdateras
			updateShuffleIndicator(order);	
			// Spara spelordningen
			SharedPreferences settings = getSharedPreferences("com.li.fayrouze.AudioActivity", MODE_PRIVATE);
			if (settings != null) 
		  {
		      SharedPreferences.Editor editor = settings.edit();
		      if (editor != null) 
		      {
		     		editor.putString("PLAYLIST_MODE", order.name());
		     		editor.commit();
		      }
		  }
			// Visa ett toastmeddelande om det nya uppspelningsläget
			if ((message != null) && (message.length() > 0)) 
			{
				showToast(message);
			}
		}
		
		void updateRepeatIndicator(RepeatMode repeatMode) 
		{
			ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
			if (repeatIndicator != null) 
			{
				switch (repeatMode) 
				{
					case OFF:
						repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
						break;
					case ONE_TRACK:
						repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
						break;
					case ALL_TRACKS:
						repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
						break;
					default:
						repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
						break;
				}
			}
		}
		
		/**
		 * Applies the mode to the service, then to the shown playlist, then to the indicator and
		 * to the stored REPEAT_MODE preference, which getRepeatMode reads back with valueOf.
		 */
		private void setRepeatMode(RepeatMode repeatMode, final String message) 
		{
			if (audioService != null) 
			{
				audioService.setRepeatMode(repeatMode);
			}
			if (playlist != null) 
			{
				playlist.setRepeatMode(repeatMode);
			}
			// Uppdatera indikatorn
			updateRepeatIndicator(repeatMode);
			// Spara det nya läget
			SharedPreferences settings = getSharedPreferences("com.li.fayrouze.AudioActivity", MODE_PRIVATE);
			if (settings != null) 
		  {
		      SharedPreferences.Editor editor = settings.edit();
		      if (editor != null) 
		      {
		     		editor.putString("REPEAT_MODE", repeatMode.name());
		     		editor.commit();
		      }
		  }
			// Visa ett toastmeddelande om det nya upprepningsläget
			if ((message != null) && (message.length() > 0)) 
			{
				showToast(message);
			}
		}
		
		void updatePlayPauseButtons(final boolean serviceCanPause) 
		{
			// Pause shows only when the caller says the service can pause and the service's
			// playlist is this one; with the service playing a different playlist, play shows even
			// when true is passed.
			boolean showPauseButton = (serviceCanPause && isPlayingPlaylist());
			
			// Button lookups are lazy, so this works before and after onCreate has cached them.
			if (playButton == null) 
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) 
			{
				if (showPauseButton) 
				{
					playButton.setVisibility(View.GONE);
				} 
				else 
				{
					playButton.setVisibility(View.VISIBLE);
				}
			}
			
			if (pauseButton == null) 
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) 
			{
				if (showPauseButton) 
				{
					pauseButton.setVisibility(View.VISIBLE);
				} 
				else 
				{
					pauseButton.setVisibility(View.GONE);
				}
			}
		}
		
		/**
		 * Check whether a track has already been downloaded to the cache.
		 */
		boolean isCachedLocally(final String uri) 
		{
			// Returns false without touching the file system when the cache service is not
			// connected or the URI is null or empty; otherwise only the existence of the cached
			// file is checked.
			return (cacheService != null) && (uri != null) && (uri.length() > 0)
					&& new File(cacheService.getFilePath(uri)).exists();
		}
		
		private boolean hasNewHtml(final String html) 
		{
			// False for a null URI or for the one recorded in lastBadHtml; onPrepareDialog then
			// posts an empty result instead of fetching.
			return ((html != null) && (!html.equals(lastBadHtml)));
		}
		
		/**
		 * Marks the track current on the shown playlist, then gives the whole playlist to the
		 * service and starts it with a play intent carrying the index. The item comes from the
		 * list adapter, so a missing adapter throws NullPointerException; a null item or a missing
		 * service skips everything after setCurrentIndex.
		 */
		private void playTrack(final int selectedTrack) 
				{
					if (playlist != null) 
					{
						playlist.setCurrentIndex(selectedTrack);
					}
					AudioItem selectedItem = (AudioItem)getListAdapter().getItem(selectedTrack);
					if (selectedItem != null) 
					{
						if (audioService != null) 
						{
							// Ge servicen den aktuella spellistan
							audioService.setPlaylist(playlist);
							audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							// Hämta en intent baserad på den nuvarande spellistan
							Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
							playIntent.putExtra("com.li.fayrouze.extra.TRACK_INDEX", selectedTrack);
							startService(playIntent);
							// Nollställ så att titeln uppdateras vid nästa uppdatering
							trackTitleView = null;
							// Bind till servicen om vi inte redan är bundna
							if (!serviceBound) 
							{
								serviceBindRequested = true;
								// serviceBindRequested is set before binding so onStart does not
								// issue a second bind, and so onStop unbinds even if the
								// connection has not arrived.
								bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
							} 
							else 
							{
								// Uppdatera UI
								updateSeekBar();
							}
						}
					}
				}
		
		/**
		 * Reuses one Toast and only swaps its text, so a quick series of mode changes does not
		 * stack separate toasts.
		 */
		private void showToast(final String message) 
		{
			if ((message != null) && (message.length() > 0)) 
			{
				if (statusToast == null) 
				{
					statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (statusToast != null) 
				{
					statusToast.setText(message);
					statusToast.show();
				}
			}
		}
		
		private void setTotalTimeText(String text) 
		{
			if (totalTimeView == null) 
			{
				totalTimeView = (TextView)findViewById(R.id.time_total);
			}
			if (totalTimeView != null) 
			{
				totalTimeView.setText(text);
			}
		}
		
		/**
		 * Get the human-readable name of a ringtone type.
		 * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM
		 * @return The human-readable form of the ringtone type.
		 * @throws IllegalArgumentException If the type is not one of the expected types.
		 */		
		private String getRingtoneTypeName(int ringtoneType) 
		{
			String typeName = null;
			switch (ringtoneType) 
			{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
			return typeName;
		}
		
		/**
		 * Set the time display for the current track.
		 * @param text The current track time formatted as a string suitable for presentation.
		 */
		final void setCurrentTimeText(String text) 
		{
			if (currentTimeView == null) 
			{
				currentTimeView = (TextView)findViewById(R.id.time_current);
			}
			if (currentTimeView != null) 
			{
				currentTimeView.setText(text);
			}
		}
			
		/**
		 * Start expanding the playlist in the background PlaylistManager service. The result is broadcast back,
		 * and the expanded playlist is saved by the service.
		 */
		final void expandPlaylist() 
		{
			// Expandera en spellista
			Intent dispatchIntent = new Intent("com.li.fayrouze.Audio72648.PlaylistManager.action.EXPAND", null, 
					getApplicationContext(), Audio72648_PlaylistManager.class);
			// The expander builds the playlist object with the stored order and repeat mode; the
			// manager receives it through the static setCurrentPlaylist rather than in the intent,
			// and the track arrays are sent as resource ids.
			PlaylistExpander expander = new PlaylistExpander(this);
			Playlist newPlaylist = expander
					.setPath("Audio72648/playlist_498797_503402_72648")
					.setSource(PlaylistSource.AUTOMATIC)
					.setPlayOrder(getPlaylistMode())
					.setRepeatMode(getRepeatMode())
					.setOwner(getClass().getName())
					.build();
			// Skicka till tjänsten
			if (newPlaylist != null) 
			{
				// Make the new playlist the current playlist (easier to send it as a reference to the service)
				Audio72648_PlaylistManager.setCurrentPlaylist(newPlaylist);
				// Måste skicka arraynamn till tjänsten för att köra
				dispatchIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72648_track_files);
				dispatchIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72648_track_titles);
				dispatchIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72648_track_descriptions);
				dispatchIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72648_track_types);
				// Vilket filnamn och om vi ska spara den expanderade spellistan
				dispatchIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", "Audio72648_playlist.json");
				dispatchIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(dispatchIntent);
				// The refresh spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING
				// broadcast, or onStop, calls hideProgressIndicator.
				showProgressIndicator();
			} 
			else 
			{
				// If the builder returns null, the list is refreshed with whatever playlist is
				// already set.
				Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
				updatePlaylistView(getListView());
			}
		}
		
		/**
		 * Set the text that appears near the Play button and provides status information.
		 * @param value A status message or the title of a track.
		 */
		final void setTrackTitle(String value) 
		{
			// Always update the status text, even if there is a track info dialog open
			statusText = value;
			// statusText is also saved in onSaveInstanceState and compared with no_track by
			// AudioServiceReceiver before blanking.
			if (trackTitleView == null) 
			{
				trackTitleView = (TextView)findViewById(R.id.track_title);
			}
			if (trackTitleView != null) 
			{
				trackTitleView.setText(value);
			}
		}
		/**
		 * Get the current repeat mode from the shared preferences or, if the preference doesn't exist, from the playlist.
		 * @return The current repeat mode.
		 * @see RepeatMode
		 */
		final RepeatMode getRepeatMode() 
		{
			RepeatMode repeatMode = null;
			// Hämta det verkliga värdet från inställningarna
			SharedPreferences settings = getSharedPreferences("com.li.fayrouze.AudioActivity", MODE_PRIVATE);
			if (settings != null) 
			{
				// With settings present, a missing key yields OFF through the default name, so the
				// fallbacks below run only if settings is null; a stored name that is no longer a
				// RepeatMode constant makes valueOf throw IllegalArgumentException.
				repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
			}
			// Eller bara gissa på det
			if (repeatMode == null) 
			{
				if (playlist != null) 
				{
					repeatMode = playlist.getRepeatMode();
				} 
				else if (audioService != null) 
				{
					repeatMode = audioService.getRepeatMode();
				} 
				else 
				{
					repeatMode = RepeatMode.OFF;
				}
			}
			return repeatMode;
		}
		
		/**
		 * Get the playback mode (sequential or shuffle) of the current playlist from the shared preferences or, if the preference doesn't 
		 * exist, from the playlist.
		 * @return The playback mode of the current playlist.
		 * @see PlayOrder
		 */
		
		final PlayOrder getPlaylistMode() 
		{
			PlayOrder playlistMode = null;
			// Hämta det verkliga värdet från inställningarna
			SharedPreferences settings = getSharedPreferences("com.li.fayrouze.AudioActivity", MODE_PRIVATE);
			if (settings != null) 
			{
				// As with repeat mode, a missing key gives SEQUENTIAL, and a stored name that is
				// no longer a PlayOrder constant makes valueOf throw IllegalArgumentException.
				playlistMode = PlayOrder.valueOf(settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
			}
			// Eller bara gissa på det
			if (playlistMode == null) 
			{
				if (playlist != null) 
				{
					playlistMode = playlist.getPlayOrder();
				} 
				else if (audioService != null) 
				{
					playlistMode = audioService.getPlayOrder();
				} 
				else 
				{
					playlistMode = PlayOrder.SEQUENTIAL;
				}
			}

			return playlistMode;
		}
		
		/**
		 * Stores the first visible row and its pixel offset so updatePlaylistView can restore the
		 * scroll with setSelectionFromTop; row 5 scrolled 20 px above the top saves listIndex 5
		 * and listTop -20. These go to the activity's own preferences file, not the
		 * com.li.fayrouze.AudioActivity file used for shuffle and repeat.
		 */
		private void savePlaybackPosition() 
		{
			// Spara position
			int listIndex = getListView().getFirstVisiblePosition();
			View v = getListView().getChildAt(0);
			int listTop = ((v == null) ? 0 : v.getTop());
			SharedPreferences state = getPreferences(MODE_PRIVATE);
			if (state != null) 
			{
				SharedPreferences.Editor stateEdit = state.edit();
				if (stateEdit != null) 
				{
					stateEdit.putInt("listIndex", listIndex);
					stateEdit.putInt("listTop", listTop);
					
					// Spara spelarstatus
					if (playlist != null) 
					{
						stateEdit.putString("playerState", playlist.getState().name());
						stateEdit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					stateEdit.commit();
				}
			}
		}
		
		final boolean isPlayingPlaylist() 
		{
			// True only when a service is connected and its playlist matches the shown one by
			// isSamePlaylist; the receivers and the play and pause logic use it to ignore another
			// playlist's playback.
			return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		}
		
		private boolean hasTelephony() 
		{
			// Sant om enheten har telefoni eller om det inte går att avgöra
			TelephonyManager phoneMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			// PHONE_TYPE_NONE hides the ringtone menu item and makes setAsRingtone refuse
			// TYPE_RINGTONE.
			return ((phoneMgr == null) || (phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
		}

		/**
		 * Prefers what the service is playing: its now-playing text, unless that is the no_track
		 * string, plus the current item's URI when showsUri is set. With no track, the shown
		 * playlist's current item goes through buildNowPlayingText. The app title is the fallback
		 * when both give nothing.
		 */
		private Intent buildShareIntent() 
		{
			String nowListeningTo = "";
			// Om vi spelar upp en ljudfil...
			if ((audioService != null) && audioService.hasTrack()) 
			{
				// ...ta med låttiteln
				String trackTitle = audioService.getNowPlayingText();
				if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) 
				{
					nowListeningTo = getString(R.string.listening_to, trackTitle);
				}
				// Och filnamnet
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && currentItem.showsUri()) 
				{
					if (nowListeningTo.length() > 0) 
					{
						nowListeningTo += " ";
					}
					nowListeningTo += currentItem.getUri();
				}
			} 
			else if (playlist != null) 
			{
				int selected = playlist.getCurrentIndex();
				// -1 means no current track, so the text stays empty and the app-title fallback
				// below is used.
				if (selected != -1) 
				{
					AudioItem item = playlist.getCurrentItem();
					nowListeningTo = buildNowPlayingText(item);
				}
			}
			// Om vi inte hittade något... standardsträng...
			if (nowListeningTo.length() == 0) 
			{
				nowListeningTo = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeMode));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
			return shareIntent;
		}
		
		/**
		 * Without a menu item yet, the request is only remembered in refreshSpinning;
		 * onCreateOptionsMenu calls this again once refreshMenuItem exists, and that call clears
		 * the flag.
		 */
		private void showProgressIndicator() 
		{
			if (refreshMenuItem != null) 
			{
				refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
				refreshSpinning = false;
			} 
			else 
			{
				refreshSpinning = true;
			}
		}
		
		final void hideProgressIndicator() 
		{
			if (refreshMenuItem != null) 
			{
				refreshMenuItem.setActionView(null);
			}
			refreshSpinning = false;
		}
		
		// Uppdatera UI, bara om detta är den aktuella spellistan
		final void updateSeekBar() 
		{
			// The seek bar is looked up on every call because onStop sets the field to null. When
			// the service plays this playlist, the bar's max becomes the duration, the time labels
			// show the position and total time (0:00 for -1), a fresh ProgressSeekListener is
			// installed and the buttons are synced; otherwise the bar is only disabled.
			seekBar = (SeekBar)findViewById(R.id.seekbar);
			// Finns progressbaren?
			if (seekBar != null) 
			{
				// Existerar servicen och spelas spellistan upp?
				if ((audioService != null) && isPlayingPlaylist()) 
			  {
					// Aktivera 
					seekBar.setEnabled(true);
					// Finns ett spår?
					if (audioService.hasTrack())
					{
						int duration;
						// Uppdatera varaktigheten
						seekBar.setMax(audioService.getDuration());
						// Uppdatera titeln om vyn har nollställts
						if (trackTitleView == null) 
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Uppdatera nuvarande position
						int position = audioService.getCurrentPosition();
						// Om spelaren höll en position, ställ in det värdet, annars börja från början
						if (position != -1) 
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						} 
						else 
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
						// Uppdatera varaktigheten
						duration = audioService.getDuration();
						if (duration != -1) 
						{
							setTotalTimeText(TimeFormatter.format(duration));
						} 
						else 
						{
							// Vi kände inte till totaltiden...
							setTotalTimeText("0:00");
						}
						// Schemalägg uppdateringar kanske
						if (audioService.isPlaying()) 
						{
							// progressUpdater is scheduled one second later only while playing, so
							// a paused bar stays still.
							seekBar.postDelayed(progressUpdater, 1000);
						}
					} 
					else 
					{
						// Inget spår, nollställ
						seekBar.setProgress(0);
					}
					// Skapa en lyssnare
					seekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
					// Uppdatera spel-/pausknappar
					updatePlayPauseButtons(audioService.isPlaying());
				} 
				else 
				{
					// Servicen existerar inte, ingen spellista eller spellistan är inte den aktiva servicespellistan
					seekBar.setEnabled(false);
				}
			}
		}
	 
		/**
		 * The playlist reaches the manager through the static setCurrentPlaylist before
		 * startService, not inside the intent; the file name is the one that startPlaylistLoad
		 * reads.
		 */
		final void savePlaylist() 
		{
			// Skicka ett meddelande till servicen för att spara spellistan.
			Intent dispatchIntent = new Intent("com.li.fayrouze.Audio72648.PlaylistManager.action.SAVE", null, this, Audio72648_PlaylistManager.class);
			dispatchIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", "Audio72648_playlist.json");
			// Gör spellistan till den nuvarande spellistan (verkar vara enklare att skicka den som en referens till servicen)
			Audio72648_PlaylistManager.setCurrentPlaylist(playlist);
			startService(dispatchIntent);
		}
		
		/**
		 * Hand a newly loaded playlist to the service, keeping the service's current track selected if possible.
		 */
		void syncServicePlaylist(final Playlist newPlaylist) 
		{
			if ((audioService != null) && (newPlaylist != null)) 
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) 
				{
					// Callers set playlist to newPlaylist before calling, so isIdenticalTo compares the
					// service's list with the incoming one. A differing list from another source
					// is left untouched and not handed over.
					if (!servicePlaylist.isIdenticalTo(playlist)) 
					{
						if (!servicePlaylist.isSamePlaylist(newPlaylist)) 
						{
							return;
						}
						// If the service list's index still names the item being played, that
						// index is reused as it is in the new list; otherwise the playing item is
						// searched for in the new list, first with indexOf and then by URI, and a
						// null item gives -1.
						int index = servicePlaylist.getCurrentIndex();
						if ((index == -1) || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) 
						{
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) 
							{
								index = newPlaylist.indexOf(currentItem);
								if (index == -1) 
								{
									index = newPlaylist.indexOfUri(currentItem.getUri());
								}
							} 
							else 
							{
								index = -1;
							}
						}
						// An index of -1 or out of range leaves the new playlist's own current
						// index in place.
						if (newPlaylist.isValidIndex(index)) 
						{
							newPlaylist.setCurrentIndex(index);
						}
					}
					// The service's playback state is copied onto the new list whenever the
					// service had a playlist, even when the lists were identical.
					newPlaylist.setState(audioService.getState());
				}
				// Also reached when the service had no playlist at all, so a first load is handed
				// over.
				audioService.setPlaylist(newPlaylist);
				audioService.syncPlaylist();
			}
		}
		
		@Override
		public void onBackPressed() 
		{
			LifecycleTracker.onBackPressed(this);
			super.onBackPressed();
		}
		
		@Override
		public void onClick(View target) 
		{
			// Play sends the shown playlist to the service and starts at the playlist's current
			// index, or 0 with no playlist; pause and stop only send their action. Prev and next
			// go through the service only when it plays this playlist; otherwise they only move
			// the selection in the shown list and redraw it, without starting playback.
			if (target != null) 
			{
				int targetId = target.getId();
				
				// Tryckt på play
				if (targetId == R.id.play) 
				{
					if (audioService != null) 
					{
						// Spela upp nuvarande spår
						audioService.setPlaylist(playlist);
						audioService.syncPlaylist();
						Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						playIntent.putExtra("com.li.fayrouze.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
						playIntent.putExtra("com.li.fayrouze.extra.PLAYER_TYPE", 0);
						startService(playIntent);
					}
				} 
				// Pausad
				else if (targetId == R.id.pause) 
				{
					if (audioService != null) 
					{
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				} 
				// Stoppad
				else if (targetId == R.id.stop) 
				{
					if (audioService != null) 
					{
						// Stoppa nuvarande spår
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				} 
				// Aktivera föregående ljudfil
				else if (targetId == R.id.prev) 
				{
					if (isPlayingPlaylist()) 
					{
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(prevIntent);
					} 
					else if (playlist != null) 
					{
						// Tala om för spellistan att välja föregående ljudfil
						playlist.previous();
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) 
						{
							listAdapter.notifyDataSetChanged();
						}
					} 
					else 
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} 
				// Aktivera nästa ljudfil
				else if (targetId == R.id.next) 
				{
					if (isPlayingPlaylist()) 
					{
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(nextIntent);
					} 
					else if (playlist != null) 
					{
						playlist.advance(PlaylistAdvance.MANUAL);
						BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
						if (listAdapter != null) 
						{
							listAdapter.notifyDataSetChanged();
						}
					} 
					else 
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				} 
				// Ändra ordningen
				else if (targetId == R.id.indicator_shuffle_box) 
				{
					// The shuffle box toggles between the two orders, and the repeat box below
					// cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
					PlayOrder playlistMode = getPlaylistMode();
					switch (playlistMode) 
					{
						case SEQUENTIAL: 
							setPlaylistMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
							break;
						default: 
							setPlaylistMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
							break;
					}
				} 
				else if (targetId == R.id.indicator_repeat_box) 
				{
					// Växla till nästa upprepningsläge
					RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) 
					{
						case OFF: 
							setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK: 
							setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS: 
							setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default: 
							break;
					}
				}
			}
		}
		
		@Override
		public boolean onContextItemSelected(android.view.MenuItem item) 
		{
			  boolean processed = false;
			  int selectedItem = item.getItemId();
			  // The item id is the adapter position set in onCreateContextMenu, so the playlist
			  // index is id plus listOffset; an id of -1 is left to the superclass.
			  if (selectedItem != -1) 
			  {
			  	processed = true;
			  	Intent downloadIntent;
			  	// Menyposten bär listpositionen som id
			  	int index = selectedItem + listOffset;
			  	switch (item.getGroupId()) 
			  	{
						case RINGTONE_GROUP: 
						{
							if (ringtoneEnabled) 
							{
								setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
							}
							break;
						}
						case NOTIFICATION_GROUP: 
						{
							if (notificationEnabled) 
							{
								setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
							}
							break;
						}
						case ALARM_GROUP: 
						{
							if (alarmEnabled) 
							{
								setAsRingtone(index, RingtoneManager.TYPE_ALARM);
							}
							break;
						}
						case SHARE_GROUP: 
						{
							Intent shareProviderIntent = null;
							if (shareEnabled) 
							{
								if (playlist != null) 
								{
									AudioItem selectedItem2 = playlist.getItem(index);
									if (selectedItem2 != null) 
									{
										String nowListeningTo = buildNowPlayingText(selectedItem2);
										// Om vi inte hittade något... standardsträng...
										if (nowListeningTo.length() == 0) 
										{
											nowListeningTo = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeMode));
										}
										shareProviderIntent = new Intent(Intent.ACTION_SEND);
										shareProviderIntent.setType("text/plain");
										shareProviderIntent.putExtra(Intent.EXTRA_TEXT, nowListeningTo);
									} 
									else 
									{
										Toast.makeText(this, R.string.error_could_not_get_selected_item, 
												Toast.LENGTH_LONG).show();
									}
								} 
								else 
								{
									Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								}
								if (shareProviderIntent != null) 
								{
									startActivity(shareProviderIntent);
								}
							}
									
							break;
						}
						case DETAILS_GROUP: 
						{
							if (playlist != null) 
							{
								AudioItem detailsItem = playlist.getItem(index);
								if (detailsItem != null) 
								{
									detailsItem.getType().isLiveStream();
									// The item is stored before showDialog, since onPrepareDialog
									// for SHOW_LOAD_MESSAGE reads pendingInfoItem to choose which
									// fetch to start.
									pendingInfoItem = detailsItem;
									showDialog(SHOW_LOAD_MESSAGE);
								}
							}
							break;
									
						}
						case DOWNLOAD_AND_PLAY_GROUP: 
						{
							// Kontrollera objektet
							if (playlist != null) 
							{
								AudioItem track = playlist.getItem(index);
								// Only cacheable, non-live items are downloaded; a connected cache
								// service gets a direct call, otherwise an AudioCacheService
								// intent carries the same URI and autoplay flag.
								if ((track != null) && (track.isCacheable()) && (!track.getType().isLiveStream())) 
								{																		
									boolean launchPlayback = true;									
									if (cacheService != null) 
									{
										cacheService.startDownload(track.getUri(), false, launchPlayback);
									} 
									else 
									{
										downloadIntent = new Intent("com.li.fayrouze.AudioCache.action.DOWNLOAD", null, 
												getApplicationContext(), 
												AudioCacheService.class);
										downloadIntent.putExtra("com.li.fayrouze.extra.FROM_URI", track.getUri());
										// Spela upp när nedladdningen är klar
										downloadIntent.putExtra("com.li.fayrouze.extra.AUTOPLAY", launchPlayback);
										startService(downloadIntent);
									}
								}
							}
							break;
						}
						case DOWNLOAD_ONLY_GROUP: 
						{
							// Kontrollera objektet
							if (playlist != null) 
							{
								AudioItem track = playlist.getItem(index);
								if ((track != null) && (track.isCacheable()) && (!track.getType().isLiveStream())) 
								{
									// Ladda ner, men spela inte upp
									if (cacheService != null) 
									{
										cacheService.startDownload(track.getUri(), false, false);
									} 
									else 
									{
										downloadIntent = new Intent("com.li.fayrouze.AudioCache.action.DOWNLOAD", null, 
												getApplicationContext(), 
												AudioCacheService.class);
										downloadIntent.putExtra("com.li.fayrouze.extra.FROM_URI", track.getUri());
										downloadIntent.putExtra("com.li.fayrouze.extra.AUTOPLAY", false);
										startService(downloadIntent);
									}
								}
							}
							break;
						}
						case DOWNLOAD_CANCEL_GROUP: 
						{
							if (playlist != null) 
							{
								if (cacheService != null) 
								{
									AudioItem track = playlist.getItem(index);
									if (track != null) 
									{
										cacheService.cancelDownload(track.getUri());
									}
								}
							}
							break;
						}
						case DELETE_GROUP: 
						{
							if (playlist != null) 
							{
								AudioItem track = playlist.getItem(index);
								if (track != null) 
								{
									// Ta bort den ur cachen
									if (cacheService != null) 
									{
										cacheService.deleteItem(track.getUri());
									} 
									else 
									{
										downloadIntent = new Intent("com.li.fayrouze.AudioCache.action.DELETE", null, 
												getApplicationContext(), 
												AudioCacheService.class);
										downloadIntent.putExtra("com.li.fayrouze.extra.FROM_URI", track.getUri());
										startService(downloadIntent);
									}
								}
							}
							break;
						}
						case PLAY_GROUP: 
						{
							playTrack(index);
							break;
						}
						case PLAY_IMMEDIATE_GROUP: 
						{
							playTrack(index);
							break;
						}
						case PAUSE_GROUP: 
						{
							// Pause, stop and restart act only when the row is the current track
							// of the playlist the service is playing.
							if ((audioService != null) && (playlist != null)) 
							{
								// Spelar vi upp nuvarande spår?
								boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(index);
								if (isCurrentTrack) 
								{
									audioService.syncPlaylist();
									// Ingen automatisk uppspelning
									audioService.setAutoPlay(false);
									// Pausa uppspelningen
									Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
									startService(pauseIntent);
								}
							}
							break;
						}
						case STOP_GROUP: 
						{
							if ((audioService != null) && (playlist != null)) 
							{
								// Spelar vi upp nuvarande spår?
								boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(index);
								if (isCurrentTrack) 
								{
									audioService.syncPlaylist();
									// Ingen automatisk uppspelning
									audioService.setAutoPlay(false);
									// Stoppa uppspelningen
									Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
									startService(stopIntent);
								}
							}
							break;
						}
						case RESTART_GROUP: 
						{
							// Återställ positionen för spåret
							if ((audioService != null) && (playlist != null)) 
							{
								// Spelar vi upp nuvarande spår?
								boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
										playlist.isCurrentIndex(index);
								boolean updateList = false;
								// Restarting the current track seeks to 0 and resets its cached
								// size to 0; for any other row only the cached size is reset,
								// which needs the cache service.
								if (isCurrentTrack) 
							  {
									audioService.syncPlaylist();
									// Ingen automatisk uppspelning
									audioService.setAutoPlay(false);
									// Spola till början
									audioService.seekTo(0);
									if (cacheService != null) 
								  {
										cacheService.setItemSize(playlist.getTrackUri(index), 0);
									}
									updateList = true;
								} 
								else 
								{
									// Nollställ cacheinformationen
									if (cacheService != null) 
									{
										cacheService.setItemSize(playlist.getTrackUri(index), 0);
										updateList = true;
									}
								}
								// The list is redrawn only if one of the branches above changed
								// something.
								if (updateList) 
							  {
									BaseAdapter listAdapter = (BaseAdapter)getListAdapter();
									if (listAdapter != null) 
									{
										listAdapter.notifyDataSetChanged();
									}
								}
							}
									
							break;
						}
						default: 
						{
							return super.onContextItemSelected(item);
						}
			  	}
			  } 
			  else 
			  {
			  	processed = super.onContextItemSelected(item);
			  }
			  return processed;
		}
		
		@Override
		public void onCreate(final Bundle state) 
		{
			// Inflates the player controls into the stub, wires every control to onClick, restores
			// track-info and refresh state from the bundle, then either starts a playlist load or
			// builds the playlist from resources. needsPlaylistSync is true only on a fresh start
			// with a null bundle, so only then may updatePlaylistView restart playback.
			super.onCreate(state);
		  setContentView(R.layout.audio_list);
		  ListView listView = getListView();

			// Visa spelarstyrningen
			ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
			if (controls != null) 
			{
				controls.setLayoutResource(R.layout.music_controls);
				// View.NO_ID keeps the id from the controls' own layout, so findViewById(R.id.play)
				// and similar lookups still work.
				controls.setInflatedId(View.NO_ID);
				View controlsLayout = controls.inflate();
				if (controlsLayout == null) 
				{
					controls.setVisibility(View.GONE);
				} 
				else 
				{
					TextView titleView = (TextView)controlsLayout.findViewById(R.id.track_title);
					if (titleView != null) 
					{
						try 
						{
							titleView.setTextColor(ColorParser.parseColor("#bebebe"));
						} 
						catch (IllegalArgumentException e) 
						{
							// Ogiltig färg, behåll standardfärgen
						}
					}
				}
			}

			if (playButton == null) 
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}
			if (playButton != null) 
			{
				playButton.setOnClickListener(this);
			}
			if (pauseButton == null) 
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}
			if (pauseButton != null) 
			{
				pauseButton.setOnClickListener(this);
			}
			
			final ImageButton prev = (ImageButton)findViewById(R.id.prev);
			if (prev != null) 
			{
				prev.setOnClickListener(this);
			}
			
			final ImageButton next = (ImageButton)findViewById(R.id.next);
			if (next != null) 
			{
				next.setOnClickListener(this);
			}
			
			final View stop = findViewById(R.id.stop);
			if (stop != null) 
			{
				stop.setOnClickListener(this);
			}
					
			final View shuffleBox = findViewById(R.id.indicator_shuffle_box);
			if (shuffleBox != null) 
			{
				shuffleBox.setOnClickListener(this);
			}
					
			final View repeatBox = findViewById(R.id.indicator_repeat_box);
			if (repeatBox != null) 
			{
				repeatBox.setOnClickListener(this);
			}
			
			// Ange temat
			if (themeMode == -1) 
			{
				themeMode = ThemeUtils.getThemeStyle(this);
			}

			// Konfigurera åtgärdsfältet
			ActionBar actionBar = getSupportActionBar();

			if (actionBar != null) 
			{
				// Uppdatera åtgärdsfältet
				ThemeUtils.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
				ThemeUtils.applyActionBarTheme(this, actionBar, themeMode);
			}
			
			// Skapa ett menysammanhang
			registerForContextMenu(listView);
			
			// Initialisera bakgrundsbilden
			backgroundImage = (ImageView)findViewById(R.id.background_image);
			if (backgroundImage != null) 
			{
				ImageLoader.loadDrawable(backgroundImage, getResources(), R.drawable.audio72648_background_image);
			}
			
			View topBorder = findViewById(R.id.background_frosting);
			if (topBorder != null) 
			{
				topBorder.setBackgroundColor(0x7F333333);
			}
			
			// Initialisera innehållet
			boolean trackInfoPending = false;
			if (state != null) 
			{
				// The keys match those written by onSaveInstanceState; a pending info item also
				// counts as pending track info, so the load below passes 0 instead of the one-day
				// limit.
				showingTrackInfo = state.getBoolean("ShowingTrackInfo");
				trackInfoPending = showingTrackInfo;
				lastBadHtml = state.getString("LastBad7Html");
				// Laddade vi information om ett spår?
				pendingInfoItem = (AudioItem)state.getParcelable("GettingTrackInfo");
				if (pendingInfoItem != null) 
				{
					trackInfoPending = true;
				}
				trackInfoTitle = state.getString("TrackInfoTitle");
				trackInfoAlbum = state.getString("TrackInfoAlbum");
				trackInfoArtist = state.getString("TrackInfoArtist");
				trackInfoYear = state.getString("TrackInfoYear");
				trackInfoShoutcast = state.getString("TrackInfoShoutcast");
				trackInfoDescription = state.getString("TrackInfoDescription");
				trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
				statusText = state.getString("StatusText");
				if (statusText != null) 
				{
					setTrackTitle(statusText);
				}
				refreshSpinning = state.getBoolean("StartProgressWhenActionReady");
				needRefreshAction = state.getBoolean("NeedRefreshAction");
				playlistExpandable = state.getBoolean("PlaylistIsExpandable");
			} 
			needsPlaylistSync = (state == null);
			// While the manager is already loading or expanding, no new request is made; the
			// broadcast it sends later completes the setup, and the spinner is shown if it is
			// expanding.
			if (!Audio72648_PlaylistManager.isLoadingOrExpanding(this)) 
			{
				playlistExpandable = Playlist.isExpandable(this, 
						R.array.Audio72648_track_types, 
						R.array.Audio72648_track_files);
				if (playlistExpandable) 
				{
					// Läs in sparad spellista som är högst ett dygn gammal
					needRefreshAction = true;
					startPlaylistLoad((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
				} 
				else 
				{
					// Fylla på spellistan från resursen
					playlist = new PlaylistExpander(this)
							.setPath("Audio72648/playlist_498797_503402_72648")
							.setTracks(this,
									R.array.Audio72648_track_files, 
									R.array.Audio72648_track_titles, 
									R.array.Audio72648_track_descriptions,
									R.array.Audio72648_track_types)
							.setSource(PlaylistSource.AUTOMATIC)
							.setPlayOrder(getPlaylistMode())
							.setRepeatMode(getRepeatMode())
							.setOwner(getClass().getName())
							.build();
					// The non-expandable path builds and shows the list at once, with no broadcast
					// involved.
					updatePlaylistView(listView);
				}
			} 
			else 
			{
				// After a rotation the flags restored from the bundle are kept; only a fresh start
				// recomputes them.
				if (state == null) 
				{
					playlistExpandable = Playlist.isExpandable(this, R.array.Audio72648_track_types, R.array.Audio72648_track_files);
					needRefreshAction = playlistExpandable;
				}
				// Of course, if we're expanding, we should show it to the user
				if (Audio72648_PlaylistManager.isExpanding(this)) 
				{
					showProgressIndicator();
				}
			}
			// Volymknapparna styr musikströmmen
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// Berätta för LifecycleTracker om vårt layoututrymme
			LifecycleTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
			// Spåra skärmnamnet
			StatsTracker.trackScreen(this);
			// Ta reda på orienteringen
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) 
			{
				displayRotation = display.getRotation();
			}
		}
	 
		@Override
		public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) 
		{
			super.onCreateContextMenu(menu, view, info);
			// info is cast without a check, which holds for menus registered on the list view in
			// onCreate. Each item's id is the adapter position, so onContextItemSelected can turn
			// it back into a playlist index.
			AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo)info;
			
			int playlistIndex = (adapterInfo.position + listOffset);
			// Om vi har en spellista och om det är ett giltigt objekt...
			if ((playlist != null) && playlist.isValidIndex(playlistIndex)) 
			{
				// Förbered eventuell rubrik
				AudioItem item = playlist.getItem(playlistIndex);
				if (item != null) 
				{
					menu.setHeaderTitle(item.getTitle());
					// Lägg till spårinfo
					menu.add(DETAILS_GROUP, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
				}
				else 
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// Ringsignal
				if (ringtoneEnabled && hasTelephony()) 
				{
					menu.add(RINGTONE_GROUP, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
				}
				// Notifikationsljud
				if (notificationEnabled) 
				{
					menu.add(NOTIFICATION_GROUP, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
				} 
				// Alarmljud
				if (alarmEnabled) 
				{
					menu.add(ALARM_GROUP, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				// Dela
				if (shareEnabled) 
				{
					menu.add(SHARE_GROUP, adapterInfo.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
		
		// Konfigurera vilken dialog som ska visas
		@Override
		protected Dialog onCreateDialog(final int id) 
		{
			Dialog dialog;
			// Dialogs are created once per id and kept by the activity, so content that changes
			// between showings is filled in by onPrepareDialog.
			switch (id) 
			{
				case SHOW_ABOUT_DIALOG: 
				{
					dialog = AboutDialogBuilder.createAboutDialog(this);
					break;
				}
				case SHOW_TRACK_INFO_DIALOG: 
				{
					// The inflated view is kept in trackInfoView so onPrepareDialog and
					// onSaveInstanceState can reach its fields and scroll view.
					trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
					dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new Audio72648_ConfirmDialogListener(this))
						.setOnCancelListener(new Audio72648_CancelDialogListener(this))
						.create();
					break;
				}
				case SHOW_LOAD_MESSAGE: 
				{
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new Audio72648_CancelLoadListener(this));
					break;
				}
				default: 
				{
					dialog = super.onCreateDialog(id);
					break;
				}
			}
			return dialog;
		}
		
		@Override
		public boolean onCreateOptionsMenu(final Menu menu) 
		{
			// Skapa den grundläggande ActionBar-menyn
			MenuInflater inflater = getSupportMenuInflater();
			inflater.inflate(R.menu.audio_list_options_menu, menu);
			// Sätt in dela, om det stöds i detta programmet
			
			if (shareMenuEnabled) 
	    {
				MenuItem shareItem = menu.findItem(R.id.share);
				if (shareItem != null) 
				{
					ShareActionProvider sap = (ShareActionProvider)shareItem.getActionProvider();
					if (sap != null) 
					{
						sap.setShareHistoryFileName("share_history.xml");
						// The share intent is built when the menu is created, so its text reflects
						// the track playing at that moment.
						sap.setShareIntent(buildShareIntent());
					}
				}
			}
			else 
			{
				menu.removeItem(R.id.share);
			}	
			
			// Skapa menyn med standardalternativ
			inflater.inflate(R.menu.default_options_menu, menu);
			// Visa uppdateringsknappen bara om spellistan kan uppdateras
			if (needRefreshAction) 
			{
				refreshMenuItem = menu.findItem(R.id.refresh);
				// A spinner requested before the menu existed is started now.
				if (refreshSpinning) 
				{
					showProgressIndicator();
				}
			} 
			else 
			{
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}
			return super.onCreateOptionsMenu(menu);
		}
		
		@Override
		protected void onDestroy() 
		{
			// Cancels any running info fetch and drops the background image; bindings and
			// receivers are released in onStop.
			LifecycleTracker.onDestroy(this);
			super.onDestroy();
			// Stoppa hämtaren
			if (infoTask != null) 
			{
				infoTask.cancel(true);
				infoTask = null;
			}
			pendingInfoItem = null;
			// Återställ variablerna
			audioService = null;
			// Släpp bakgrundsbilden
			if (backgroundImage != null) 
			{
				backgroundImage.setImageDrawable(null);
				backgroundImage.setBackgroundDrawable(null);
				backgroundImage = null;
			}
		}
		
		@Override
		protected void onListItemClick(final ListView listView, final View selectedView, final int position, final long id) 
		{
			// A row tap plays the track at position plus listOffset.
			int playlistIndex = position + listOffset;
			if (playlistIndex >= 0) 
			{
				playTrack(playlistIndex);
			}
			super.onListItemClick(listView, selectedView, position, id);
		}
		
		@Override
		public boolean onOptionsItemSelected(final MenuItem item) 
		{
			boolean handled = false;
		  switch (item.getItemId()) 
		  {
		  	case R.id.stop: 
		  	{
					if (audioService != null) 
					{
						// Stoppa musiken
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
					break;
				}
				case R.id.refresh: 
				{
					// Uppdatera innehållet
					savePlaybackPosition();
					expandPlaylist();
					handled = true;
					break;
				}
				case R.id.share: 
				{
					startActivity(buildShareIntent());
					handled = true;
					break;
				}
				case R.id.shuffle_mode_on: 
				{
					// The shuffle items leave handled false, so after the mode changes they are
					// still offered to ThemeUtils and the superclass below.
					setPlaylistMode(PlayOrder.SHUFFLE, null);
					break;
				}
				case R.id.shuffle_mode_off:
				{
					setPlaylistMode(PlayOrder.SEQUENTIAL, null);
					break;
				}
				case R.id.repeat_mode_off: 
				{
					// Repeat items count as handled only when a playlist exists.
					if (playlist != null) 
					{
						setRepeatMode(RepeatMode.OFF, null);
						handled = true;
					}
					break;
				}
				case R.id.repeat_mode_single: 
				{
					if (playlist != null) 
					{
						setRepeatMode(RepeatMode.ONE_TRACK, null);
						handled = true;
					}
					break;
				}
				case R.id.repeat_mode_all: 
				{
					if (playlist != null) 
					{
						setRepeatMode(RepeatMode.ALL_TRACKS, null);
						handled = true;
					}
					break;
				}
				case R.id.goto_current_track: 
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
					break;
				}
			}
			// Låt temat eller superklassen hantera det som inte hanterats
			if (!handled) 
			{
				handled = ThemeUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
			}
			return (handled);
		}
		
		@Override
		protected void onPause() 
		{
			LifecycleTracker.onPause(this);
			super.onPause();
			// Spara positionen
			savePlaybackPosition();
			retainingConfig = false;
		}
		
		// Uppdatera en dialog
		@Override
		protected void onPrepareDialog(final int id, final Dialog dialog) 
		{
			// For the info dialog, artist, album, year, stream info and description each show
			// their heading, separator and text only when non-empty, and an empty title shows
			// track_has_no_title. For the load message, the fetch is chosen by type: live streams
			// get HtmlFetchTask unless the URI matches lastBadHtml, assets get MetadataLoader on
			// an asset file descriptor, and other files get FileInfoTask.
			super.onPrepareDialog(id, dialog);
			
			// Fyll in dialogens layout
			switch (id) 
			{
				case SHOW_TRACK_INFO_DIALOG: 
				{
					if ((showingTrackInfo) && (trackInfoView != null)) 
					{
						TextView trackInfoText;
						// Fyll i titeln
						trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (trackInfoText != null) 
						{
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) 
							{
								trackInfoText.setText(trackInfoTitle);
							} 
							else 
							{
								trackInfoText.setText(getString(R.string.track_has_no_title));
							}
						}
						
						// Tomma fält döljs
						// Fyll i artisten
						final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						final View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
						final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) 
						{
							if (artistHeading != null) 
							{
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistSeparator != null) 
							{
								artistSeparator.setVisibility(View.VISIBLE);
							}
							if (artistText != null) 
							{
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						} 
						else 
						{
							if (artistHeading != null) 
							{
								artistHeading.setVisibility(View.GONE);
							}
							if (artistSeparator != null) 
							{
								artistSeparator.setVisibility(View.GONE);
							}
							if (artistText != null) 
							{
								artistText.setVisibility(View.GONE);
							}
						}
						// Fyll i albumet
						final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						final View albumSeparator = trackInfoView.findViewById(R.id.album_line);
						final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) 
						{
							if (albumHeading != null) 
							{
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumSeparator != null) 
							{
								albumSeparator.setVisibility(View.VISIBLE);
							}
							if (albumText != null) 
							{
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						} 
						else 
						{
							if (albumHeading != null) 
							{
								albumHeading.setVisibility(View.GONE);
							}
							if (albumSeparator != null) 
							{
								albumSeparator.setVisibility(View.GONE);
							}
							if (albumText != null) 
							{
								albumText.setVisibility(View.GONE);
							}
						}
						// Fyll i året
						final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						final View yearSeparator = trackInfoView.findViewById(R.id.year_line);
						final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) 
						{
							if (yearHeading != null) 
							{
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearSeparator != null) 
							{
								yearSeparator.setVisibility(View.VISIBLE);
							}
							if (yearText != null) 
							{
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						} 
						else 
						{
							if (yearHeading != null) 
							{
								yearHeading.setVisibility(View.GONE);
							}
							if (yearSeparator != null) 
							{
								yearSeparator.setVisibility(View.GONE);
							}
							if (yearText != null) 
							{
								yearText.setVisibility(View.GONE);
							}
						}
						// Visa shoutcast-informationen
						final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						final View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
						final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) 
						{
							if (shoutcastHeading != null) 
							{
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastSeparator != null) 
							{
								shoutcastSeparator.setVisibility(View.VISIBLE);
							}
							if (shoutcastText != null) 
							{
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						} 
						else 
						{
							if (shoutcastHeading != null) 
							{
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastSeparator != null) 
							{
								shoutcastSeparator.setVisibility(View.GONE);
							}
							if (shoutcastText != null) 
							{
								shoutcastText.setVisibility(View.GONE);
							}
						}
						// Fyll i beskrivningen
						final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						final View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
						final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) 
						{
							if (descriptionHeading != null) 
							{
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if (descriptionSeparator != null) 
							{
								descriptionSeparator.setVisibility(View.VISIBLE);
							}
							if (descriptionText != null) 
							{
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);
								final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scroller != null) 
								{
									// Posted to the scroll view so it runs after the new text has
									// been laid out.
									scroller.post(new Audio72648_ScrollToPositionTask(this, scroller));
								}
							}
						} 
						else 
						{
							if (descriptionHeading != null) 
							{
								descriptionHeading.setVisibility(View.GONE);
							}
							if (descriptionSeparator != null) 
							{
								descriptionSeparator.setVisibility(View.GONE);
							}
							if (descriptionText != null) 
							{
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
					break;
				}
				case SHOW_LOAD_MESSAGE: 
				{
					AudioItem fileToCheck = pendingInfoItem;
					// With no pending item, the error task is posted instead of starting a fetch.
					if (fileToCheck != null) 
					{
						boolean isLive;
						isLive = fileToCheck.getType().isLiveStream();
						if (isLive) 
						{
							// Hämta strömmens metadata om sidan inte tidigare misslyckats
							boolean haveNewHtml = hasNewHtml(fileToCheck.getUri());
							if (haveNewHtml)
							{
								pendingInfoItem = fileToCheck;
								Audio72648_PlaybackLoadCallback callback = new Audio72648_PlaybackLoadCallback(this, fileToCheck);
								HtmlFetchTask task = new HtmlFetchTask(callback);
								infoTask = task;
								task.execute(fileToCheck.getUri());
							} 
							else 
							{
								// A URI that matches lastBadHtml skips the fetch and goes straight
								// to postTrackInfo with the empty result.
								LoadResult result = LoadResult.empty();
								postTrackInfo(fileToCheck, result);
							}
						}
						else 
						{
							// Läs spårets egen metadata
							pendingInfoItem = fileToCheck;
							Audio72648_TrackInfoCallback callback = new Audio72648_TrackInfoCallback(this, fileToCheck);
							if (fileToCheck.isAsset()) 
							{
								MetadataLoader task = new MetadataLoader(callback);
								infoTask = task;
								try 
								{
									String assetPath = fileToCheck.getUri();
									String folder = (playlist != null) ? playlist.getFolder() : null;
									// Example: folder "audio" and name "a.mp3" open the asset
									// "audio/a.mp3"; with no folder (or no playlist yet) the bare
									// name is used.
									if ((folder != null) && (!"".equals(folder))) 
									{
										assetPath = folder + "/" + assetPath;
									}
									// openFd throws IOException when the asset cannot be opened as
									// a file descriptor; the catch then clears the bookkeeping and
									// posts Audio72648_TrackInfoTask for the item.
									task.execute(getAssets().openFd(assetPath));
								} 
								catch (final IOException e) 
								{
									// Filen kunde inte öppnas
									e.printStackTrace();
									infoTask = null;
									pendingInfoItem = null;
									if (uiHandler != null) 
									{
										uiHandler.post(new Audio72648_TrackInfoTask(this, fileToCheck));
									}
								}
							}
							else 
							{
								FileInfoTask task = new FileInfoTask(callback);
								infoTask = task;
								task.execute(fileToCheck.getUri());
							}
						}
					}
					else 
					{
						if (uiHandler != null) 
						{
							uiHandler.post(new Audio72648_ShowTrackErrorTask(this));
						}
					}
					break;	
				}
			}
		}
		
		// Uppdatera menyn då den visas
		@Override
		public boolean onPrepareOptionsMenu(final Menu menu) 
		{
			// Markera aktuell spelordning
			MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
			// The checked entries in both submenus are set from the stored modes each time the
			// menu is shown.
			if (shuffleItem != null) 
			{
				SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
				if (shuffleSubmenu != null) 
				{
					// Markera det aktuella alternativet
					PlayOrder playlistMode = getPlaylistMode();
					MenuItem selectedItem = shuffleSubmenu.findItem((playlistMode == PlayOrder.SEQUENTIAL ? 
							R.id.shuffle_mode_off : R.id.shuffle_mode_on));
					if (selectedItem != null) 
					{
						selectedItem.setChecked(true);
					}
				}
			}
			// Markera aktuellt upprepningsläge
			MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
			if (repeatItem != null) 
			{
				SubMenu repeatSubmenu = repeatItem.getSubMenu();
				if (repeatSubmenu != null) 
				{
					int selectedId;
					RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) 
					{
						case OFF:
							selectedId = R.id.repeat_mode_off;
							break;
						case ONE_TRACK:
							selectedId = R.id.repeat_mode_single;
							break;
						case ALL_TRACKS:
							selectedId = R.id.repeat_mode_all;
							break;
						default:
							selectedId = R.id.repeat_mode_off;
							break;
					}
					MenuItem selectedItem = repeatSubmenu.findItem(selectedId);
					if (selectedItem != null) 
					{
						selectedItem.setChecked(true);
					}
				}
			}

			// Avsluta
			return (super.onPrepareOptionsMenu(menu));
		}

		@Override
		protected void onRestart() 
		{
			super.onRestart();
			// Kontrollera enbart om spellistan kan expanderas
			if (playlistExpandable) 
			{
				LifecycleTracker.onRestart();
				PlaylistStatus state = Audio72648_PlaylistManager.getStatus(this);
				if (state == PlaylistStatus.EXPANDED) 
				{
					expandPlaylist();
				} 
				else if (state == PlaylistStatus.SAVED) 
				{
					startPlaylistLoad(86400000L);
				}
			}
		}
		
		@Override
		protected void onRestoreInstanceState(final Bundle state) 
		{
			super.onRestoreInstanceState(state);
			
			// Only the list state is read here; onResume applies it after onCreate has had the
			// chance to set the adapter.
			listState = state.getParcelable("listState");
		}
		
		@Override
		protected void onResume() 
		{
			super.onResume();
			// Har vi sparat listpositionen?
			if (listState != null) 
			{
				getListView().onRestoreInstanceState(listState);
				listState = null;
			}
			LifecycleTracker.onResume(this);
		}
		
		@Override
		public Object onRetainNonConfigurationInstance() 
		{
			retainingConfig = true;
			return (super.onRetainNonConfigurationInstance());
		}
		
		@Override
		public void onSaveInstanceState(final Bundle state) 
		{
			// Writes the keys that onCreate reads back; the dialog's scroll offset is read from
			// the live view only while the info dialog is showing.
			super.onSaveInstanceState(state);
			// Spara listpositionen
			listState = getListView().onSaveInstanceState();
			state.putParcelable("listState", listState);
			// Spåret vi hämtar information om
			if (pendingInfoItem != null) 
			{
				state.putParcelable("GettingTrackInfo", pendingInfoItem);
			}
			// Spara dialogens data
			state.putString("LastBad7Html", lastBadHtml);
			state.putBoolean("ShowingTrackInfo", showingTrackInfo);
			if ((showingTrackInfo) & (trackInfoView != null)) 
			{
				final View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (scroller != null) 
				{
					trackInfoScrollY = scroller.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
			state.putString("TrackInfoTitle", trackInfoTitle);
			state.putString("TrackInfoAlbum", trackInfoAlbum);
			state.putString("TrackInfoArtist", trackInfoArtist);
			state.putString("TrackInfoYear", trackInfoYear);
			state.putString("TrackInfoShoutcast", trackInfoShoutcast);
			state.putString("TrackInfoDescription", trackInfoDescription);
			// Spara spin
			state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
			// Spara om refresh är aktiv
			state.putBoolean("NeedRefreshAction", needRefreshAction);
			// Spara om spellistan kan expanderas
			state.putBoolean("PlaylistIsExpandable", playlistExpandable);
			// Spara statustexten
			state.putString("StatusText", statusText);
		}
		@Override
		protected void onStart() 
		{
			// Binds the player only if no bind is active or pending, binds the cache while it is
			// not marked bound, and registers each receiver that is not already registered. The
			// final updateSeekBar leaves the bar disabled until a service playing this playlist is
			// connected.
			super.onStart();
			LifecycleTracker.onStart(this);
			// Tillämpa temat på åtgärdsfältet
			ThemeUtils.updateActionBarTheme(getSupportActionBar(), themeMode);
			streamType = PodcastPreferences.getPlayerType(this);
			
			if (!serviceBound && !serviceBindRequested)
			{
				// Starta servicen och bind till den
				serviceBindRequested = true;
				// The bind uses a START intent with player type 0.
				Intent playIntent = new Intent("com.li.fayrouze.audio.action.START", null, this, AudioService.class);
				playIntent.putExtra("com.li.fayrouze.extra.PLAYER_TYPE", 0);
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			if (!cacheServiceBound) 
			{
				bindService(new Intent("com.li.fayrouze.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
			}
			// Registrera mottagare
			if (audioServiceReceiver == null) 
			{
				IntentFilter filter = new IntentFilter("com.li.fayrouze.broadcast.STATE_CHANGED");
				filter.addAction("com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED");
				filter.addAction("com.li.fayrouze.broadcast.POSITION_CHANGED");
				filter.addAction("com.li.fayrouze.broadcast.TRACK_CHANGED");
				filter.addAction("com.li.fayrouze.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				audioServiceReceiver = new Audio72648$AudioServiceReceiver(this);
				if (audioServiceReceiver != null) 
				{
					registerReceiver(audioServiceReceiver, filter);
				}
			}
			if (setRingtoneReceiver == null) 
			{
				IntentFilter filter = new IntentFilter("com.li.fayrouze.SetRingtoneService.RINGTONE_SET");
				filter.addAction("com.li.fayrouze.SetRingtoneService.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				setRingtoneReceiver = new Audio72648$SetRingtoneReceiver(this);
				if (setRingtoneReceiver != null) 
				{
					registerReceiver(setRingtoneReceiver, filter);
				}
			}
			if (playlistManagerReceiver == null) 
			{
				IntentFilter filter = new IntentFilter("com.li.fayrouze.Audio72648.PlaylistManager.broadcast.PLAYLIST_LOADED");
				filter.addAction("com.li.fayrouze.Audio72648.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("com.li.fayrouze.Audio72648.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("com.li.fayrouze.Audio72648.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("com.li.fayrouze.Audio72648.PlaylistManager.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				playlistManagerReceiver = new Audio72648$PlaylistManagerReceiver(this);
				if (playlistManagerReceiver != null) 
				{
					registerReceiver(playlistManagerReceiver, filter);
				}
			}
			updateSeekBar();
		}
		@Override
		protected void onStop() 
		{
			super.onStop();
			// An expandable playlist is saved unless the manager is already saving or expanding
			// it. Everything bound or registered in onStart is released, and the view references
			// are set to null so the next updateSeekBar and setTrackTitle look them up again.
			if (playlistExpandable && !(Audio72648_PlaylistManager.isSavingOrExpanding(this))) 
			{
				// Spara spellistan
				savePlaylist();
			}
			if (cacheSyncTask != null) 
			{
				cacheSyncTask.cancel(true);
				cacheSyncTask = null;
			}
			// A bind still waiting for its connection is undone too.
			if (serviceBound || serviceBindRequested) 
			{
				// Koppla loss servicen
				unbindService(playerConnection);
				serviceBound = false;
				serviceBindRequested = false;
			}
			// The bind made in onStart is undone even when its connection has not come yet.
			unbindService(cacheConnection);
			cacheServiceBound = false;
			if (audioServiceReceiver != null) 
			{
				// Koppla loss lyssnaren
				unregisterReceiver(audioServiceReceiver);
				audioServiceReceiver = null;
			}
			if (setRingtoneReceiver != null) 
			{
				// Koppla loss lyssnaren
				unregisterReceiver(setRingtoneReceiver);
				setRingtoneReceiver = null;
			}
			if (playlistManagerReceiver != null) 
			{
				unregisterReceiver(playlistManagerReceiver);
				playlistManagerReceiver = null;
			}
			// Släpp referenserna till trackTitleView och seekBar
			trackTitleView = null;
			seekBar = null;
			// Dölj refresh-indikatorn
			hideProgressIndicator();
			LifecycleTracker.onStop(this);
		}
		
		@Override
		protected void onUserLeaveHint() 
		{
		}

		
}
