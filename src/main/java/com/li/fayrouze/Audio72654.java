/*
 * Shows a fixed playlist, built from resource arrays, as a list with play controls, and drives a
 * bound AudioService by sending it start intents while receivers mirror the service's broadcasts
 * back onto the screen. When the playlist is expandable, onCreate asks Audio72654_PlaylistManager
 * for a cached copy, and PlaylistManagerReceiver installs the reply or asks for an expansion.
 * onStart binds the audio and cache services and registers three receivers, and onStop undoes each
 * one, so the two methods must stay paired. Shuffle and repeat settings live in shared preferences
 * and are copied into both the local and the service playlists.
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
import android.content.res.AssetFileDescriptor;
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

public class Audio72654 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Preference file holding the persisted PLAYLIST_MODE and REPEAT_MODE. The list scroll
	 * position goes instead to getPreferences, the activity's own preference file.
	 */
	private static final String PREFS_NAME = "com.li.fayrouze.AudioActivity";
	private static final String ACTION_LOAD	    = "com.li.fayrouze.Audio72654.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE     = "com.li.fayrouze.Audio72654.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND	= "com.li.fayrouze.Audio72654.PlaylistManager.action.EXPAND";
	private static final String ACTION_START_AUDIO = "com.li.fayrouze.audio.action.START";
    /**
     * The broadcast receivers compare actions against their own literal copies of these strings,
     * and of the playlist-manager actions below, so a change here has to be made there too.
     */
    private static final String STATE_CHANGED_ACTION = "com.li.fayrouze.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION = "com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_ACTION = "com.li.fayrouze.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_ACTION = "com.li.fayrouze.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION = "com.li.fayrouze.broadcast.ERROR";
	private static final String LOADED_ACTION = "com.li.fayrouze.Audio72654.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String NOT_LOADED_ACTION = "com.li.fayrouze.Audio72654.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String SAVED_ACTION = "com.li.fayrouze.Audio72654.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String EXPANDED_ACTION	= "com.li.fayrouze.Audio72654.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PL_ERROR_ACTION	= "com.li.fayrouze.Audio72654.PlaylistManager.broadcast.ERROR";
	private static final String RINGTONE_SET_ACTION = "com.li.fayrouze.SetRingtoneService.RINGTONE_SET";
	private static final String SET_RINGTONE_ERROR_ACTION = "com.li.fayrouze.SetRingtoneService.ERROR";
	private static final String EXTRA_AUDIO_ITEM = "com.li.fayrouze.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.li.fayrouze.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.li.fayrouze.SetRingtoneService.RINGTONE_TYPE";
	private static final String ACTION_CACHE_DOWNLOAD = "com.li.fayrouze.AudioCache.action.DOWNLOAD";
	private static final String ACTION_CACHE_DELETE = "com.li.fayrouze.AudioCache.action.DELETE";
	/**
	 * The same file name goes with every load, save and expand request, so all three work on one
	 * cached copy of the playlist.
	 */
	static final String PLAYLIST_CACHE_FILENAME = "Audio72654_playlist.json";
	
	private static final String EXTRA_FILENAME	        	    = "com.li.fayrouze.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS     	= "com.li.fayrouze.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING  	= "com.li.fayrouze.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_FILES_RES_ID       		= "com.li.fayrouze.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID       		= "com.li.fayrouze.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID       = "com.li.fayrouze.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID        = "com.li.fayrouze.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private static final String EXTRA_TRACK_INDEX  = "com.li.fayrouze.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE  = "com.li.fayrouze.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI	   = "com.li.fayrouze.extra.FROM_URI";
	private static final String EXTRA_AUTO_PLAY    = "com.li.fayrouze.extra.AUTOPLAY";

    /**
     * Used as context-menu group ids, each naming an action. The item id of each entry carries the
     * pressed list row instead, as onCreateContextMenu builds them.
     */
    private static final int MENU_TRACK_INFO_ID = 0x6;
	private static final int MENU_DOWNLOAD_AND_PLAY_ID = 0xb;
	private static final int MENU_DOWNLOAD_ID = 0xc;
	private static final int MENU_CANCEL_ID = 0xd;
	private static final int MENU_PLAY_ID = 0xe;
	private static final int MENU_ENQUEUE_ID = 0xf;
	private static final int MENU_PAUSE_ID = 0x10;
	private static final int MENU_STOP_ID = 0x11;
	private static final int MENU_CLEAR_ID = 0x12;
	private static final int MENU_DELETE_ID = 0x13;
	private static final int MENU_RINGTONE_ID	= 0x1;
	private static final int MENU_NOTIFICATION_SOUND_ID	= 0x2;
	private static final int MENU_ALARM_SOUND_ID = 0x3;
	private static final int MENU_SHARE_ID = 0x4;

	private static boolean shouldRefreshList = true;
	private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
	private Audio72654$PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	LoadTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog, filled in onPrepareDialog, and read for its scroll offset in
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * The track info texts and scroll offset are written in onSaveInstanceState and read back in
	 * onCreate, so the info dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while the progress dialog is up. It is saved under
	 * GettingTrackInfo and cleared by showTrackInfo or when an asset fails to open.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata fetch, cancelled in onDestroy.
	 */
	InfoTask metadataTask;
	/**
	 * Compared with a live stream's URI by isNewHtml; on a match the fetch is skipped and an empty
	 * result is shown. It is persisted under LastBad7Html.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * True only on a fresh create. updateListView then tries auto-play once and clears the flag.
	 */
	boolean needsInitialLoad;
	private boolean retainingConfig;
	private Parcelable listState;
	/**
	 * refreshSpinning records a spinner requested before the refresh menu item exists.
	 * refreshNeeded decides whether that item is kept at all.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	boolean showingTrackInfo;
	/**
	 * Added to list row positions to turn them into playlist indices.
	 */
	private int listOffset;
	Playlist playlist;
	CacheBackend playlistLoader;
	SeekBar seekBar;
	TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The last text given to setTrackTitle, kept so the receivers can tell whether the no-track
	 * message is showing.
	 */
	String statusText;
	AudioService audioService;
	private Audio72654$AudioServiceReceiver audioServiceReceiver;
	boolean blinkVisible;
	AudioCacheService audioCacheService;
	private Audio72654$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * -1 until onCreate resolves the theme.
	 */
	int themeStyle = -1;
	private PlayerType playerMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * bindRequested is set as soon as bindService is called, so onStart does not bind twice before
	 * the connection arrives. onStop clears both flags.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean trackInfoEnabled = true;
	boolean cacheServiceBound = false;
	/**
	 * Created with the activity, so its posts run on the thread that created the activity.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private ServiceConnection audioConnection = new Audio72654_PlayerServiceConnection(this);
	private ServiceConnection cacheConnection = new Audio72654_CacheServiceConnection(this);
	/**
	 * Started by startBlinking when playback pauses and stopped by stopBlinking on the other
	 * states.
	 */
	ProgressTimer progressIndicator = new ProgressTimer(new Audio72654_BlinkRunnable(this));
	Runnable progressUpdater = new Audio72654_ProgressUpdater(this);

	// Builds "Listening to <title> (album, year, shoutcast)" from the item's text fields
	private String describeItem(AudioItem item) {
		// For example, title Song, album A, year 1990 and no shoutcast give Song (A, 1990),
		// followed by a space and the URI when showsUri is true. A null item leaves the text
		// empty, and it still becomes the format argument of listening_to.
		String description = "";
		if (item != null) {
			description = item.getTitle();
			if (description != null && description.length() > 0) {
				String album = item.getAlbum();
				String year = item.getYear();
				String shoutcast = item.getShoutcast();
				boolean albumDefined = (album != null && album.length() > 0);
				boolean yearDefined = (year != null && year.length() > 0);
				boolean shoutcastDefined = (shoutcast != null && shoutcast.length() > 0);
				
				// If at least one of the fields is defined, add a descriptive string
				if (albumDefined || yearDefined || shoutcastDefined) {
					description += " (";
					if (albumDefined) {
						description += album;
						if (yearDefined)
							description += ", " + year;
						if (shoutcastDefined)
							description += ", " + shoutcast;
					}
					else if (yearDefined) {
						description += year;
						if (shoutcastDefined)
							description += ", " + shoutcast; 
					}
					else if (shoutcastDefined) { 
						description += shoutcast;
					}
					
					description += ")";
				}
				
				if (item.showsUri()) {
					if (description.length() > 0) description += " ";
					description += item.getUri();
				}
				 
			} else {
				// If no title, we still want the track file name
				String uriString = item.getUri();
				if (uriString != null && uriString.length() > 0) {
					description = item.getUri();	
				} else {
					description = "";
				}
			}
		}
		
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * Checks run in this order: storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and the device has a phone when the type is TYPE_RINGTONE. Each
	 * failure shows its own toast. On success, SetRingtoneService gets the item, the playlist
	 * folder and the type, and it reports back by broadcast.
	 */
	private void setAsRingtone(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null) {
                	if (item.getType().isLiveStream()) {
                		// ringtoneTypeName throws IllegalArgumentException for any type other than
                		// ringtone, notification or alarm, so type must be one of those three.
                		String s = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
                		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                	} else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE)
                		Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                	else {
		                Intent intent = new Intent(this, SetRingtoneService.class);
		                intent.putExtra(EXTRA_AUDIO_ITEM, item);
		                intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.getFolder());
		                intent.putExtra(EXTRA_RINGTONE_TYPE, type);
		                startService(intent);
					}
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
        } else {
        	String s = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type));
            Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * maxAgeMilliseconds goes to the manager with the load request. onCreate passes one day, or 0
	 * when a track-info dialog is being restored, and onRestart passes one day.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent(ACTION_LOAD, null, this, Audio72654_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_CACHE_FILENAME);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
		startService(intent);
	}
	
	/**
	 * The adapter is created on the first call; later calls only swap its playlist, so one adapter
	 * instance serves the activity.
	 */
	void updateListView(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio72654);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			
			// get offset into list info from last run
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			// Reads the row index and pixel offset written by savePositionState. With nothing
			// saved, both default to 0, the top of the list.
			if (settings != null) {
				int index = settings.getInt("listIndex", 0);
				int top = settings.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
				
			// The flag stays set until a playlist and a bound service both exist, so auto-play can
			// happen on a later call. It fires at most once per fresh create and never restarts a
			// service already stopped on this same playlist.
			if (needsInitialLoad && playlist != null && audioService != null) {
				// Start the first track if the service is idle, or stopped on another playlist
				boolean playerPlaylistMatches = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isIdle() || audioService.isStopped() && !playerPlaylistMatches) {
					playTrack(0);
				}
			
				needsInitialLoad = false;
			}
		}
	}

	// Fills the track info fields from the item and its stream statistics
	void fillTrackInfo(AudioItem item, LoadResult info) {
		// info is compared by reference with LoadResult.empty(). When a song title exists, the
		// title reads: item title, a blank line, then the song title.
		if (info != null && info != LoadResult.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// The shoutcast block puts status, current and unique listeners, peak, maximum and
			// bitrate on separate lines. A stream status of 0 reads as offline and any other value
			// as online.
			trackInfoShoutcast = new StringBuilder()
					.append(info.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							info.getCurrentListeners(), info.getUniqueListeners())).append(newline)
					.append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, info.getMaxListeners()))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, info.getBitrate()))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always blanked here, so onPrepareDialog hides their rows
		// after a fresh fetch.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
    /**
     * The task and pending item are cleared first, and the dialog work is then posted through the
     * handler, so a caller on any thread has it run on the handler's thread.
     */
    void showTrackInfo(AudioItem item, LoadResult info) {
        metadataTask = null;
        pendingItem = null;
        
        if (handler != null) {
            handler.post(new Audio72654_TrackLoadRunnable(this, item, info));
        }
    }
	
	private void updateShuffleIndicator(PlayOrder playOrder) {
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (playOrder) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				
				case SHUFFLE:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
					
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
			}
		}
	}
	
	private void setShuffleMode(PlayOrder playOrder, String toastText) {
		// Set in our local playlist object (in memory)
		if (playlist != null) {
			playlist.setPlayOrder(playOrder);
			// Switching to SHUFFLE always reshuffles the local playlist, even when it was already
			// shuffled.
			if (playOrder == PlayOrder.SHUFFLE)
				playlist.shuffle();
		}
		
		// Set in the player's playlist
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			servicePlaylist.setPlayOrder(playOrder);
			if (playOrder == PlayOrder.SHUFFLE) {
				// Reshuffle the player's playlist only when it doesn't share our order
				boolean playlistMatches = false;
				if (playlist != null)
					playlistMatches = servicePlaylist.hasSameOrder(playlist);
				if (!playlistMatches)
					servicePlaylist.shuffle();
			}
		}
		
		updateShuffleIndicator( playOrder );
		
		// Save play mode for if we are destroyed
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// commit writes synchronously, so getShuffleMode sees the new value as soon as
				// this returns.
				editor.putString("PLAYLIST_MODE", playOrder.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	private void updateRepeatIndicator(RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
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
			}
		}
	}
	
	private void setRepeatMode(RepeatMode repeatMode, String toastText) {
		// Unlike setShuffleMode, this gives the mode to the service through its own setRepeatMode
		// rather than through its playlist object.
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		// Set in our local playlist object (in memory)
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}
		
		updateRepeatIndicator( repeatMode );
		
		// Save play mode for if we are destroyed
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist. The button lookups are cached in the fields.
	 */
	void updatePlayPauseButtons(boolean playing) {
		boolean showPause = (playing && isPlayingPlaylist());
		if (playButton == null)
			playButton = (ImageButton) findViewById( R.id.play );
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the service maps it to.
	 */
	boolean isCached(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * False for null, so a missing URI never starts a live-stream fetch.
	 */
	boolean isNewHtml(String html) {
	    return html != null && !html.equals(lastBadHtml);
	}
	
	/**
	 * Called when a new track is selected from the list. It will start playing that
	 * track in the media player. 
	 */
	void playTrack(int position) {
		// position is a playlist index, and the adapter is read at that same position, so the list
		// adapter must be set before this is called.
		if (playlist != null)
			playlist.setCurrentIndex(position);

		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.syncPlaylist();
			// Auto-play is turned off before the explicit play intent, which names the track by
			// index.
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			
			// The service manages track titles while it's running. Forget the title here.
			trackTitleView = null; 

			// Because trackTitleView was cleared, the next updateSeekBar refreshes the title from
			// the service. When not yet bound, the play intent doubles as the bind intent.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
			    updateSeekBar();
			}
		}
	}

	// Points the service at the given playlist, keeping the service's current track selected
	void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			// With no service playlist, newPlaylist is installed as it is. When the service holds
			// a different playlist, the method returns without touching the service. Otherwise the
			// service's current track is carried over into newPlaylist, unless the service
			// playlist is identical to the activity's playlist field.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept when its item matches the service's current
					// item. Otherwise the current item is searched for in newPlaylist, first as an
					// item and then by URI. Example: the service is at index 4, whose item no
					// longer matches, and the current item is found at index 2, so index 2 is
					// selected. An index of -1 or out of range leaves newPlaylist's index
					// unchanged.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The playback state is copied even when the index search is skipped.
				newPlaylist.setState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.syncPlaylist();
		}
	}
    
    /**
     * One Toast is reused, so quick successive messages replace its text.
     */
    private void showToast(String text) {
    	if (text != null && text.length() > 0) {
	    	if (toast == null)
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	if (toast != null) {
		    	toast.setText(text);
		    	toast.show();
		    }
		}
    }
	
	private String ringtoneTypeName(int type) {
		String s = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				s = getString(R.string.ringtone);
				break;
			
			case RingtoneManager.TYPE_NOTIFICATION:
				s = getString(R.string.notification_sound);
				break;
			
			case RingtoneManager.TYPE_ALARM:
				s = getString(R.string.alarm_sound);
				break;
			
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}
	
	private void setTimeTotal(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText( text );
	}
	
	final void setTimeCurrent(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText( text );
	}
	
	/**
	 * The playlist built here gets a path, modes and an owner but no setTracks call. The track
	 * arrays go to the manager as resource ids instead, with a request to save after expanding.
	 * The shell is published through the static setCurrentPlaylist, and PlaylistManagerReceiver
	 * handles the reply.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent(ACTION_EXPAND, null, getApplicationContext(), Audio72654_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist newPlaylist = expander.setPath("Audio72654/playlist_498797_503402_72654")
				.setSource(PlaylistSource.AUTOMATIC)
				.setPlayOrder(getShuffleMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName()).build();
		if (newPlaylist != null) {
			Audio72654_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio72654_track_files);
			intent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio72654_track_titles);
			intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio72654_track_descriptions);
			intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio72654_track_types);
			intent.putExtra(EXTRA_FILENAME, PLAYLIST_CACHE_FILENAME);
			intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
			startService(intent);
			showRefreshing();
		} else {
			// On failure the current list is still refreshed, which also runs the one-time
			// auto-play check.
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}
	
	final void setTrackTitle(String text) {
		// Saved so that it can be checked when handling STATE_CHANGED messages
		statusText = text;
		
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText( text );
	}
	
	/**
	 * The stored preference wins. The fallback to playlist, then service, then OFF runs only when
	 * no preferences object is returned. A stored name that is not a RepeatMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			String repeatModeValue = settings.getString("REPEAT_MODE", RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf( repeatModeValue );
		}
		
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.getRepeatMode();
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = RepeatMode.OFF;
		}
		
		return repeatMode;
	}
	
	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
	 */
	final PlayOrder getShuffleMode() {
		PlayOrder playOrder = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			String playOrderValue = settings.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name());
			playOrder = PlayOrder.valueOf( playOrderValue );
		}
		
		if (playOrder == null) {
			if (playlist != null)
				playOrder = playlist.getPlayOrder();
			else if (audioService != null)
				playOrder = audioService.getPlayOrder();
			else
				playOrder = PlayOrder.SEQUENTIAL;
		}
		
		return playOrder;
	}
	
	/**
	 * Stores the first visible row and the pixel offset of its top edge for setSelectionFromTop in
	 * updateListView. For example, row 12 scrolled 30 pixels up saves listIndex 12 and listTop
	 * -30. The player state and current index are saved too when a playlist exists.
	 */
	private void savePositionState() {
		int listIndex = getListView().getFirstVisiblePosition();
		View topView = getListView().getChildAt(0);
		int listTop = (topView == null ? 0 : topView.getTop());
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * AudioServiceReceiver ignores every broadcast while this is false, and prev, next and the
	 * seek bar also depend on it.
	 */
	final boolean isPlayingPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Does nothing until timeCurrentView has been looked up. It then forces the time visible,
	 * whatever state the blink left it in.
	 */
	void stopBlinking() {
		if (progressIndicator != null && timeCurrentView != null) {
			progressIndicator.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * True when no TelephonyManager is returned or the phone type is anything but NONE. It gates
	 * the ringtone menu entry and the TYPE_RINGTONE request.
	 */
	private boolean canSetRingtone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Prefers the service's now-playing text unless it is empty or the no-track string, then adds
	 * the URI when the item shows it. Without a service track it falls back to describeItem for
	 * the playlist's current item, and with nothing at all it shares the app title.
	 */
	private Intent buildShareIntent() {
		String s = "";
		if (audioService != null && audioService.hasTrack()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				s = getString(R.string.listening_to, title);
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.showsUri()) {
				if (s.length() > 0) s += " ";
				s += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			s = describeItem(playlist.getCurrentItem());
		}
		String text = s.length() == 0 ? getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeStyle)) : s;

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		return intent;
	}
	
	/**
	 * When the refresh item does not exist yet, the request is remembered in refreshSpinning and
	 * replayed by onCreateOptionsMenu.
	 */
	private void showRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeCurrent("0:00");
	}
	
	final void hideRefreshing() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		refreshSpinning = false;
	}
	
	final void updateSeekBar() {
		// The seek bar is always looked up again because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service holds this playlist. A position or
			// duration of -1 shows as 0:00. progressUpdater is posted with a 1000 ms delay only
			// while playing, and the change listener is reattached on every call.
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled( true );
				
				// Initialize progress bar max value
				if (audioService.hasTrack()) {
					seekBar.setMax( audioService.getDuration() );
					
					// trackTitleView is null after playTrack or onStop, so at those points this
					// refreshes the title from the service.
					if (trackTitleView == null)
						setTrackTitle( audioService.getNowPlayingText() );

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress( seekPosition );
						setTimeCurrent( TimeFormatter.format(seekPosition) );
					} else { 
						seekBar.setProgress( 0 );
						setTimeCurrent( "0:00" );
					}
					
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTimeTotal( TimeFormatter.format(duration) );
					} else {
						setTimeTotal( "0:00" );
					}
					if (audioService.isPlaying()) {
						// Kick off progress update
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				} else {
					seekBar.setProgress( 0 );
				}

				seekBar.setOnSeekBarChangeListener( new Audio72654_SeekListener(this) );
				
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled( false );
			}
		}
	}
	
	final void savePlaylist() {
		Intent intent = new Intent(ACTION_SAVE, null, this, Audio72654_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, PLAYLIST_CACHE_FILENAME);
		// The playlist is handed over through the static setCurrentPlaylist, which is set before
		// startService.
		Audio72654_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	void startBlinking() {
		if (progressIndicator != null) {
			progressIndicator.start();
		}
	}

	void updateModeIndicators() {
		updateShuffleIndicator( getShuffleMode() );
		updateRepeatIndicator( getRepeatMode() );
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		LifecycleTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view) {
		if (view != null) {
	        int resourceId = view.getId();
	        
	        // Play pushes the local playlist to the service, then plays the playlist's current
	        // index, or 0 without a playlist.
	        if (resourceId == R.id.play) {
	        	if (audioService != null) {
	        		audioService.setPlaylist(playlist);
		        	audioService.syncPlaylist();
		        	
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(intent);
	        	}
	        }
	        else if (resourceId == R.id.pause) {
	        	if (audioService != null) {
	        		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
	        }
	        else if (resourceId == R.id.stop) {
	        	if (audioService != null) {
	        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
	        }
	        else if (resourceId == R.id.prev) {
	        	// Prev and next go through the service only while it holds this playlist.
	        	// Otherwise only the local selection moves, and the list is redrawn to show it.
	        	if (isPlayingPlaylist()) {
		        	// Tell the service to play the previous track
	                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	                startService(intent);
	        	} else {
	        		// Without the service playing our playlist, just select the previous track
	        		if (playlist != null) {
	        			playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
	        		} else {
			        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
	        	}
	        }
	        else if (resourceId == R.id.next) {
	        	if (isPlayingPlaylist()) {
					// Tell the service to play the next track
	                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
	                startService(intent);
	        	} else {
	        		// Without the service playing our playlist, just select the next track
	        		if (playlist != null) {
	        			playlist.advance(PlaylistAdvance.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
	        		} else {
			        	Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	}
	        	}
	        }
	        else if (resourceId == R.id.indicator_shuffle_box) {
	        	// Toggle shuffle on and off
	        	PlayOrder playOrder = getShuffleMode();
	        	if (playOrder == PlayOrder.SEQUENTIAL) {
		        	String toastText = getString(R.string.audio_shuffle_is_on);
	                setShuffleMode(PlayOrder.SHUFFLE, toastText);
	        	} else {
		        	String toastText = getString(R.string.audio_shuffle_is_off);
	                setShuffleMode(PlayOrder.SEQUENTIAL, toastText);
	        	}
	        } else if (resourceId == R.id.indicator_repeat_box) {
	        	// Cycle through the repeat modes
	        	RepeatMode repeatMode = getRepeatMode();
	        	String toastText;
	        	// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
	        	// mode.
	        	switch (repeatMode) {
	        	case OFF:
		        	toastText = getString(R.string.repeating_current_song);
	                setRepeatMode(RepeatMode.ONE_TRACK, toastText);
	        		break;

	        	case ONE_TRACK:
		        	toastText = getString(R.string.repeating_all_songs);
	                setRepeatMode(RepeatMode.ALL_TRACKS, toastText);
	        		break;
	        		
	        	case ALL_TRACKS:
		        	toastText = getString(R.string.repeat_is_off);
	                setRepeatMode(RepeatMode.OFF, toastText);
	        		break;

	        	default:
	        		break;
	        	}
	        }
		}
	}

	// This is called when a context menu item is selected
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the pressed list row and the group id names the action. Any item id other
		// than -1 returns true for a known group, even when the action could not run; unknown
		// groups go to the superclass.
		boolean handled;
		int itemPosition = item.getItemId();

		if (itemPosition != -1) {
			itemPosition += listOffset;
			switch (item.getGroupId()) {
				case MENU_RINGTONE_ID:
					if (ringtoneEnabled)
						setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break; 

				case MENU_NOTIFICATION_SOUND_ID:
					if (notificationEnabled)
						setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case MENU_ALARM_SOUND_ID:
					if (alarmEnabled)
						setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
					break; 
			
				case MENU_SHARE_ID:
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(itemPosition);
							if (selectedItem != null) {
								String text = describeItem(selectedItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeStyle));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
					
				case MENU_TRACK_INFO_ID:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemPosition);
						if (selectedItem != null) {
							selectedItem.getType().isLiveStream();
							pendingItem = selectedItem; 
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
	    			
				case MENU_DOWNLOAD_AND_PLAY_ID:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemPosition);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								// With the cache service bound, the download starts directly and
								// break leaves the switch; otherwise the same request goes out as
								// a start intent. It differs from the plain download case below
								// only in passing true as the last startDownload argument and as
								// EXTRA_AUTO_PLAY.
								audioCacheService.startDownload(selectedItem.getUri(), false, true);
								break;
							}
							Intent downloadAndPlayIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							downloadAndPlayIntent.putExtra(EXTRA_FROM_URI, selectedItem.getUri());
							downloadAndPlayIntent.putExtra(EXTRA_AUTO_PLAY, true);
							startService(downloadAndPlayIntent);
						}
					}
	    			break;
				
				case MENU_DOWNLOAD_ID:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemPosition);
						if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.getType().isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(selectedItem.getUri(), false, false);
								break;
							}
							Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(EXTRA_FROM_URI, selectedItem.getUri());
							downloadIntent.putExtra(EXTRA_AUTO_PLAY, false);
							startService(downloadIntent);
						}
	    			}
	    			break;
	    			
	    		case MENU_CANCEL_ID:
		    		// Cancel a download currently in progress
		    		if (playlist != null && audioCacheService != null) {
		    			AudioItem selectedItem = playlist.getItem(itemPosition);
		    			if (selectedItem != null) {
		    				audioCacheService.cancelDownload(selectedItem.getUri());
		    			}
		    		}
		    		break;
					
				case MENU_PLAY_ID:
					playTrack(itemPosition);
					break;

				case MENU_ENQUEUE_ID:
					playTrack(itemPosition);
					break;
					
				case MENU_PAUSE_ID:
					// Pause and stop act only when the pressed row is the current track of the
					// playlist the service is playing.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
			    		audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break; 
				
				case MENU_STOP_ID:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
			    		audioService.syncPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break; 
				
				case MENU_CLEAR_ID:
					if (audioService != null && playlist != null) {
						boolean clearedTrack;
						// Clearing the current track also seeks the service to 0. In both clearing
						// branches, the cache service's recorded size for the URI is set to 0.
						// Without the cache service only the current track can be cleared, and the
						// list is redrawn only when something was cleared.
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemPosition)) {
				    		audioService.syncPlaylist();
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
			    			if (audioCacheService != null)
								audioCacheService.setItemSize(playlist.getTrackUri(itemPosition), 0);
							clearedTrack = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getTrackUri(itemPosition), 0);
							clearedTrack = true;
						} else {
							clearedTrack = false;
						}
						
						if (clearedTrack) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break; 
	    			
	    		case MENU_DELETE_ID:
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemPosition);
						if (selectedItem != null) {
							if (audioCacheService != null) {
								// As with downloads, a bound cache service deletes directly;
								// otherwise a delete intent carries the URI.
								audioCacheService.deleteItem(selectedItem.getUri());
								break;
							}
							Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(EXTRA_FROM_URI, selectedItem.getUri());
							startService(deleteIntent);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before any findViewById below.
		setContentView(R.layout.audio_list);
		
		// The music controls live in a view stub so that they can be disabled if not needed
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id from the controls' own layout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			} else {
				TextView trackTitleView = (TextView) musicControls.findViewById(R.id.track_title);
				if (trackTitleView != null) {
					try {
						int consoleColor = ColorParser.parseColor("#bebebe");
						trackTitleView.setTextColor(consoleColor);
					} catch (IllegalArgumentException e) {
						// Keep the default text color
					}
				}
			}
		}
		
		// Play and pause are cached in fields for updatePlayPauseButtons; the other controls are
		// only wired to onClick.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play); 
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		View stopButton = findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		View shuffleIndicator = findViewById(R.id.indicator_shuffle_box);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);
		View repeatIndicator = findViewById(R.id.indicator_repeat_box);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

        if (themeStyle == -1) {
			themeStyle = ThemeUtils.getThemeStyle(this);
		}

		ActionBar bar = getSupportActionBar();
        if (bar != null) {
            boolean showHomeAsUp = false;
            if (homeAsUpHelper != null)
                showHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "classic"); 
            ThemeUtils.setupActionBar(bar, false, showHomeAsUp);
	        ThemeUtils.applyActionBarTheme(this, bar, themeStyle);
        }

		ListView listView = getListView();
		// Registration makes a long press on a row call onCreateContextMenu.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadDrawable(backgroundImage, 
					getResources(), 
					R.drawable.audio72654_background_image);
		}
		
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			frosting.setBackgroundColor(0x7f333333);
		}
		
		boolean gettingTrackInfo;
		// Restores dialog, title and refresh state, using the same bundle keys that
		// onSaveInstanceState writes. gettingTrackInfo is true when a fetch was in flight or the
		// info dialog was open, and it later forces a max age of 0 on the cache load.
		if (savedInstanceState != null) {
			// Restore track info dialog, if active
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo"); 
			gettingTrackInfo = pendingItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); 
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); 
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady"); 
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable"); 
		} else {
			gettingTrackInfo = false;
		}
		
		// Only a fresh create auto-plays; a restore after recreation does not.
		needsInitialLoad = (savedInstanceState == null);
		// When the manager is already loading or expanding, no new request is sent, and its reply
		// arrives through the receiver registered in onStart.
		if (!Audio72654_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio72654_track_types, R.array.Audio72654_track_files);
		    if (playlistExpandable) {
		    	// Expandable; load cache first
		        refreshNeeded = true;
		        // One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000.
		        long maxAge = 1000 * 60 * 60 * 24;
		        if (showingTrackInfo || gettingTrackInfo)
		        	maxAge = 0;
		        startPlaylistLoad(maxAge);
		    } else {
		    	// Not expandable; create default playlist and update list
		        PlaylistExpander playlistExpander = new PlaylistExpander(this);
		        String s = "Audio72654/playlist_498797_503402_72654";    
		        playlist = playlistExpander.setPath(s)
		        		.setTracks(this, R.array.Audio72654_track_files, R.array.Audio72654_track_titles, R.array.Audio72654_track_descriptions, R.array.Audio72654_track_types)
		        		.setSource(PlaylistSource.AUTOMATIC)
		        		.setPlayOrder(getShuffleMode())
		        		.setRepeatMode(getRepeatMode())
		        		.setOwner(getClass().getName()).build();  
				updateListView(listView);
			}
		} else {
			// On recreation playlistExpandable comes from the bundle, so it is recomputed only on
			// a fresh create.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio72654_track_types, R.array.Audio72654_track_files);
				// Refresh is needed only if the playlist is expandable
				refreshNeeded = playlistExpandable;
		    }
			if (Audio72654_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}
		
		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );
		LifecycleTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
		StatsTracker.trackScreen(this);		
		
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		
		// Find the selected item from the position of the list item that was pressed
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// The menu items store info.position, the raw row, while the lookup here adds listOffset;
		// onContextItemSelected adds listOffset again to that raw row.
		int position = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// Set the menu header, using the track title
				menu.setHeaderTitle(item.getTitle());
				// Track info is offered only when the item exists. The ringtone entry also needs a
				// phone, as checked by canSetRingtone.
				menu.add(MENU_TRACK_INFO_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_track_info);
			} else {
				// Set the menu header to a default
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
            if (ringtoneEnabled && canSetRingtone()) {
				menu.add(MENU_RINGTONE_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            	menu.add(MENU_NOTIFICATION_SOUND_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
            	menu.add(MENU_ALARM_SOUND_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
            	menu.add(MENU_SHARE_ID, info.position, ContextMenu.NONE, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_ABOUT:
				dialog = AboutDialogBuilder.createAboutDialog(this);
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
				// each time the dialog is shown.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new TrackInfoOkListener(this))
					.setOnCancelListener(new TrackInfoCancelListener(this))
					.create();
				break;
			
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new GettingTrackInfoCancelListener(this));
				break;
				
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// The share provider gets an intent built now, so it reflects the track that was current
		// when the menu was created.
		if (trackInfoEnabled) {
			MenuItem shareMenuItem = menu.findItem( R.id.share );
			if (shareMenuItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareMenuItem.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					shareActionProvider.setShareIntent( buildShareIntent() );
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		menuInflater.inflate( R.menu.default_options_menu, menu );
		
		// The refresh item stays only when refreshNeeded is set, and a spinner requested earlier
		// is applied now that the item exists.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				showRefreshing();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		LifecycleTracker.onDestroy(this);
		super.onDestroy();
		
		
		// Cancels the fetch and drops the service reference and the background drawables.
		// Unbinding is done in onStop.
		if (metadataTask != null) {
		    metadataTask.cancel(true);
		    metadataTask = null;
		}
		pendingItem = null;
		this.audioService = null;
		
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows map to playlist indices by adding listOffset, and a negative result is ignored.
		int actualPosition = listOffset + position;
		
		if (actualPosition >= 0) {
			playTrack(actualPosition);
		}

		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.stop:
	    	if (audioService != null) {
	    		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
	    	}
            handled = true;
			break;
			
		// The position is saved first, so updateListView can restore the scroll once the expanded
		// playlist arrives.
		case R.id.refresh:
			savePositionState();
			expandPlaylist();
			handled = true;
			break;
		
		case R.id.share:
			startActivity( buildShareIntent() );
			handled = true;
			break;
		
		// The shuffle items report unhandled, so the final line also offers them to ThemeUtils and
		// the superclass. The repeat items count as handled only when a playlist exists.
		case R.id.shuffle_mode_on:
            setShuffleMode(PlayOrder.SHUFFLE, null);
            handled = false;
            break;
            
		case R.id.shuffle_mode_off:
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
            handled = false;
            break;
            
		case R.id.repeat_mode_off:
            if (playlist != null) {
	            setRepeatMode(RepeatMode.OFF, null);
            	handled = true;
            	break;
            }
            handled = false;
            break;
            
		case R.id.repeat_mode_single:
            if (playlist != null) {
	            setRepeatMode(RepeatMode.ONE_TRACK, null);
            	handled = true;
            	break;
            }
            handled = false;
            break;
            
		case R.id.repeat_mode_all:
            if (playlist != null) {
	            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            	handled = true;
            	break;
            }
            handled = false;
            break;
            
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
			break;

		default:
			handled = false;
			break;
		}
		
		// Handlers are tried in turn: this switch, then ThemeUtils, then the superclass.
		return (handled || ThemeUtils.handleOptionsItem(this, item) || super.onOptionsItemSelected(item));
	}

	@Override
	protected void onPause() {
		LifecycleTracker.onPause(this);
		super.onPause();
		// The scroll position is saved on every pause, so a later updateListView can restore it.
		savePositionState();
        retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	
		if (id == DIALOG_TRACK_INFO) {
			// Each section is shown with its heading and divider when its text is non-empty, and
			// hidden as a whole otherwise. The title falls back to the no-title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (trackInfoTitleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						trackInfoTitleView.setText(trackInfoTitle);
					else {
						trackInfoTitleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView trackInfoArtistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (trackInfoArtistHeading != null)
						trackInfoArtistHeading.setVisibility(View.VISIBLE);
					if (trackInfoArtistLine != null)
						trackInfoArtistLine.setVisibility(View.VISIBLE);
					if (trackInfoArtistView != null) {
						trackInfoArtistView.setText(trackInfoArtist);
						trackInfoArtistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoArtistHeading != null)
						trackInfoArtistHeading.setVisibility(View.GONE);
					if (trackInfoArtistLine != null)
						trackInfoArtistLine.setVisibility(View.GONE);
					if (trackInfoArtistView != null)
						trackInfoArtistView.setVisibility(View.GONE);
				}

				View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView trackInfoAlbumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (trackInfoAlbumHeading != null)
						trackInfoAlbumHeading.setVisibility(View.VISIBLE);
					if (trackInfoAlbumLine != null)
						trackInfoAlbumLine.setVisibility(View.VISIBLE);
					if (trackInfoAlbumView != null) {
						trackInfoAlbumView.setText(trackInfoAlbum);
						trackInfoAlbumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoAlbumHeading != null)
						trackInfoAlbumHeading.setVisibility(View.GONE);
					if (trackInfoAlbumLine != null)
						trackInfoAlbumLine.setVisibility(View.GONE);
					if (trackInfoAlbumView != null)
						trackInfoAlbumView.setVisibility(View.GONE);
				}

				View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView trackInfoYearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (trackInfoYearHeading != null)
						trackInfoYearHeading.setVisibility(View.VISIBLE);
					if (trackInfoYearLine != null)
						trackInfoYearLine.setVisibility(View.VISIBLE);
					if (trackInfoYearView != null) {
						trackInfoYearView.setText(trackInfoYear);
						trackInfoYearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoYearHeading != null)
						trackInfoYearHeading.setVisibility(View.GONE);
					if (trackInfoYearLine != null)
						trackInfoYearLine.setVisibility(View.GONE);
					if (trackInfoYearView != null)
						trackInfoYearView.setVisibility(View.GONE);
				}

				View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackInfoShoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (trackInfoShoutcastHeading != null)
						trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
					if (trackInfoShoutcastLine != null)
						trackInfoShoutcastLine.setVisibility(View.VISIBLE);
					if (trackInfoShoutcastView != null) {
						trackInfoShoutcastView.setText(trackInfoShoutcast);
						trackInfoShoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackInfoShoutcastHeading != null)
						trackInfoShoutcastHeading.setVisibility(View.GONE);
					if (trackInfoShoutcastLine != null)
						trackInfoShoutcastLine.setVisibility(View.GONE);
					if (trackInfoShoutcastView != null)
						trackInfoShoutcastView.setVisibility(View.GONE);
				}
				
				View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView trackInfoDescriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (trackInfoDescriptionHeading != null)
						trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
					if (trackInfoDescriptionLine != null)
						trackInfoDescriptionLine.setVisibility(View.VISIBLE);
					if (trackInfoDescriptionView != null) {
						trackInfoDescriptionView.setText(trackInfoDescription);
						trackInfoDescriptionView.setVisibility(View.VISIBLE);
						
						// Restore the saved scroll position once the dialog is laid out
						ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (trackInfoScrollView != null) {
							trackInfoScrollView.post(new ScrollRestoreRunnable(this, trackInfoScrollView));
						}
					}
				} else {
					if (trackInfoDescriptionHeading != null)
						trackInfoDescriptionHeading.setVisibility(View.GONE);
					if (trackInfoDescriptionLine != null)
						trackInfoDescriptionLine.setVisibility(View.GONE);
					if (trackInfoDescriptionView != null)
						trackInfoDescriptionView.setVisibility(View.GONE);
				}
			}
			
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch depends on the item type: HtmlFetchTask for live streams, MetadataLoader
			// on an asset descriptor for bundled assets, and FileInfoTask for anything else. Each
			// is stored in metadataTask so onDestroy can cancel it.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					// A live stream is fetched only when its URI differs from lastBadHtml. Otherwise
					// the dialog is shown with an empty result.
					if (isNewHtml(item.getUri())) {
						pendingItem = item;
						HtmlFetchCallback callback = new HtmlFetchCallback(this, item);
						HtmlFetchTask urlTask = new HtmlFetchTask(callback);
						metadataTask = urlTask;
						urlTask.execute(new String[] { item.getUri() });
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					pendingItem = item;
					TrackMetadataCallback callback = new TrackMetadataCallback(this, item);
					if (item.isAsset()) {
					    MetadataLoader metadataLoader = new MetadataLoader(callback);
					    metadataTask = metadataLoader;
                        try {
                            String relativePath = item.getUri();
                            String baseFolder = playlist != null ? playlist.getFolder() : null;
                            // A null or empty folder, or no playlist yet, means the URI is already
                            // the asset path. Otherwise they are joined as "folder/uri".
                            String assetPath = baseFolder != null && !"".equals(baseFolder) ? baseFolder + "/" + relativePath : relativePath;
                            // openFd throws IOException for an asset it cannot open. The catch
                            // then clears the fetch state and posts the error runnable through the
                            // handler.
                            metadataLoader.execute(new AssetFileDescriptor[] { getAssets().openFd( assetPath ) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            
                            metadataTask = null;
                            pendingItem = null;
                            
                            if (handler != null) {
                                handler.post( new Audio72654_TrackInfoErrorRunnable(this, item) );
                            }
                        }
					} else {
						FileInfoTask fileInfoTask = new FileInfoTask(callback);
						metadataTask = fileInfoTask;
						fileInfoTask.execute(new String[] { item.getUri() });
					}
				}
			} else if (handler != null) {
				// No pending item, for example after a restore where it was not saved, so dialog 3
				// is closed with the error toast on the handler.
				handler.post( new ClearPendingItemRunnable(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, this checks the submenu entries that match the persisted
		// modes.
		MenuItem shuffleModeMenuItem = menu.findItem( R.id.shuffle_mode );
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				PlayOrder playOrder = getShuffleMode();
				int itemResourceId = playOrder == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = shuffleModeSubMenu.findItem( itemResourceId );
				if (item != null)
					item.setChecked( true );
			}
		}
		
		MenuItem repeatModeMenuItem = menu.findItem( R.id.repeat_mode );
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int itemResourceId;
				switch (repeatMode) {
				case OFF:
					itemResourceId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					itemResourceId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					itemResourceId = R.id.repeat_mode_all;
					break;

				default:
					itemResourceId = R.id.repeat_mode_off;
				}
				
				MenuItem item = repeatModeSubMenu.findItem( itemResourceId );
				if (item != null)
					item.setChecked( true );
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on restart: an EXPANDED status triggers a new
		// expansion, SAVED a cache load with the one-day limit, and any other status nothing.
		if (playlistExpandable) {
			LifecycleTracker.onRestart();
	        PlaylistStatus status = Audio72654_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(1000 * 60 * 60 * 24);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, which applies it to the list and clears it.
		listState = savedInstanceState.getParcelable("listState");
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		} 
		
		LifecycleTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// onPause clears this flag again.
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The list state goes both into the bundle and into the field.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);
		
		// Support for handling track info dialogs
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
				
		// The scroll offset is read from the dialog only while it is showing; otherwise no
		// TrackInfoScrollY is written, and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleTracker.onStart(this);
		ThemeUtils.updateActionBarTheme(getSupportActionBar(), themeStyle);
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// If there's no audioService reference, bind a connection to AudioService
		if (!serviceBound && !bindRequested) {
			// bindRequested is set before bindService, so a second onStart does not bind again
			// before the connection arrives.
			bindRequested = true;
			Intent intent = new Intent(ACTION_START_AUDIO, null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever its flag is clear, and onStop unbinds it and clears
		// the flag.
		if (!cacheServiceBound) {
			bindService(new Intent("com.li.fayrouze.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
			
		IntentFilter filter;

		// Setup receiver for audio service state and progress messages
		if (audioServiceReceiver == null) {
            // Each receiver is created and registered only when its field is null, and onStop
            // unregisters and nulls it, which keeps the registrations balanced.
            filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio72654$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
		}
        
        // Setup receiver for ringtone messages
		if (ringtoneReceiver == null) {
            filter = new IntentFilter(RINGTONE_SET_ACTION);
            filter.addAction(SET_RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio72654$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
		}

        // Setup receiver for playlist manager messages
		if (playlistManagerReceiver == null) {
            filter = new IntentFilter(LOADED_ACTION);
            filter.addAction(NOT_LOADED_ACTION);
            filter.addAction(SAVED_ACTION);
            filter.addAction(EXPANDED_ACTION);
            filter.addAction(PL_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio72654$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
		}
		
		// This runs right after the binds are requested. Until the service is connected, the bar
		// stays disabled.
		updateSeekBar();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

        // The save is skipped while the manager is already saving or expanding, since an expansion
        // saves by itself after expanding.
        if (playlistExpandable && !Audio72654_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A bind still waiting for its connection is undone too.
		if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The bind made in onStart is undone even when its connection has not come yet.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		
		// Both fields are looked up again after the next start. A null trackTitleView also lets
		// updateSeekBar refresh the title.
		trackTitleView = null;
		seekBar = null;
		
		hideRefreshing();
		
        LifecycleTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
