/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file
 * through PlaylistFileStore, an EXPAND intent appends tracks from four string-array resources to
 * the current playlist through PlaylistExpander, and a SAVE intent writes the current playlist to
 * a file. Results reach other components in two ways: the loaded or expanded playlist is kept in a
 * static field read through getCurrentPlaylist, and each outcome is sent as a broadcast. Each
 * status change is also written to private SharedPreferences, so the static status queries work
 * without a service reference. A CANCEL intent is handled in onStartCommand on the main thread,
 * where it sets volatile flags that the worker checks.
 */
package com.li.fayrouze;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
	Load, save, and expand playlist files.
*/

public class Audio72662_PlaylistManager extends IntentService {

	/**
	 * Shared by every instance and by callers through the static accessors; it holds the last
	 * successful load or expansion, and EXPAND and SAVE both work on it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread; storage and expander also outlive a single
	 * intent, so they may still refer to an earlier task.
	 */
	private volatile PlaylistFileStore storage;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	//Load
	
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Returns null unless the file opens, is not cancelled and is fresh enough; the reason is
		// left in status for the caller to put in its broadcast.
		Playlist playlist = null;
		storage = new PlaylistFileStore();
		if (storage != null) {
			try {
				// The time is taken before open, so time spent opening does not add to the file's
				// age.
				long dateTimeBeforeRead = System.currentTimeMillis();
				storage.open(this, filename);
				if (!storage.isCancelled()&&!storage.isFailed()) {  
					long ageMillisecs = dateTimeBeforeRead - storage.timestamp;
					// A maxAgeMillisecs of zero or less turns the age check off. With the default
					// of 86,400,000 ms and a file stamped 3,600,000 ms before the read, the age is
					// 3,600,000 and the playlist is read; a stamp later than the read time gives a
					// negative age and counts as STALE.
					if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = storage.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);		//Past its use by date
				} else if (storage.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				//Otherwise was cancelled
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	//Status
	
	private void setStatus(PlaylistStatus s) {
		// The field is set first because broadcastError and the NOT_LOADED broadcast copy it into
		// their extras.
		status = s;
		SharedPreferences preferences = getSharedPreferences("com.li.fayrouze.Audio72662.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				// commit writes synchronously, so readStatus called from another component sees
				// the new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as the reason, so callers must set status before calling; the
	 * filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.li.fayrouze.Audio72662.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.li.fayrouze.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.li.fayrouze.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.li.fayrouze.Audio72662.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) 
			if (preferences.contains("STATUS"))
				status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * This query and the two below read the persisted value, so they report the last status
	 * written by any instance of this service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
		
	//Save
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the write and falls through to
		// ERROR_SAVING and an ERROR broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistFileStore(playlist);
			if (storage != null) {
				try {
					storage.writePlaylist(this, filename);
					// Status becomes SAVED before the broadcast, so a receiver that calls
					// readStatus sees the finished state.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.li.fayrouze.Audio72662.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					// The return skips the error path below, which is reached only for invalid
					// arguments or an IOException from the write.
					return;
				} catch (IOException e) { 
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	//Service created and destroyed
	
	@Override
	public void onCreate() { 
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the store is left alone so the write can finish; otherwise a
		// pending or running store is marked cancelled.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) 
			storage.state = TaskState.CANCELLED;	
		if (expander != null && (expander.isPending() || expander.isRunning())) 
			expander.cancel();	
		super.onDestroy();
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audio72662_PlaylistManager() { 
		super("Audio72662_PlaylistManager");
	}
	
	//Perform actions as requested, unless cancelled
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		// IntentService calls this on one worker thread for each queued intent in turn, so the
		// LOAD, EXPAND and SAVE branches never overlap within one instance.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.li.fayrouze.Audio72662.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME");
				// Pass zero or a negative value to accept a file of any age.
				final long maxAgeMillisecs = intent.getLongExtra("com.li.fayrouze.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000L * 60L * 60L * 24L);  //24 hours
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a load cancelled after the
					// file was read still reports CANCELLED_LOADING and leaves the current
					// playlist unchanged. The expander test can match a cancel made during an
					// earlier EXPAND, since that field outlives its intent.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						//Success!
						if (playlist != null) {
							Intent loadComplete = new Intent();
							loadComplete.setAction("com.li.fayrouze.Audio72662.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadComplete.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							setCurrentPlaylist(playlist);
							loadComplete.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadComplete);
						}
					} else {
						//loadPlaylist was called but the playlist file was not loaded
						Intent loadError = new Intent();
						loadError.setAction("com.li.fayrouze.Audio72662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						loadError.addCategory(Intent.CATEGORY_DEFAULT);
						// This tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						loadError.putExtra("com.li.fayrouze.PlaylistManager.extra.STATUS", status.name());
						loadError.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadError);
					}
				} else {
					// Reached for a null or empty filename; loadPlaylist is not called.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.li.fayrouze.Audio72662.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist left by an earlier LOAD or EXPAND; if there is
				// none, it ends in ERROR_EXPANDING with no playlist id.
				playlist = getCurrentPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.getId();
					// Each id defaults to 0 when its extra is missing, and getStringArray throws
					// Resources.NotFoundException for that, so callers supply all four ids.
					final int filesResId = intent.getIntExtra("com.li.fayrouze.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.li.fayrouze.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.li.fayrouze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.li.fayrouze.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME");
					// A missing filename is null and passes this test; savePlaylist then rejects
					// it and reports ERROR_SAVING after the expansion has succeeded.
					final boolean saveAfterExpanding = !"".equals(filename) 
														&& intent.getBooleanExtra("com.li.fayrouze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A CANCEL that arrived before this point stops the work before any expander
					// is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.getId());
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.getId(), playlist.getName());
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist keeps the old id, name, description and tracks,
								// then appends the tracks built from the four arrays.
								playlist = expander.withDescription(playlist.getDescription()) 
										.withTracks(playlist.getTracks())
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							} else playlist = null;
						} else playlist = null;
					}
					// The expander can be cancelled from onStartCommand while build runs; that
					// outcome takes priority over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						//Success!
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandComplete = new Intent();
							expandComplete.setAction("com.li.fayrouze.Audio72662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandComplete.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers read the expanded playlist.
							setCurrentPlaylist(playlist);
							expandComplete.putExtra("com.li.fayrouze.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
							sendBroadcast(expandComplete);
						}
						// Saving follows the EXPANDED broadcast, so status then moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.li.fayrouze.Audio72662.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever getCurrentPlaylist holds; savePlaylist sets SAVING again
				// and handles a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ("com.li.fayrouze.Audio72662.PlaylistManager.action.CANCEL".equals(action)) { 
				//Do nothing
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL acts at
		// once instead of waiting behind queued work.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.li.fayrouze.Audio72662.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag stays set for this instance, so LOAD and EXPAND intents still queued in
				// it also end as cancelled.
				cancelled = true;
				if (storage != null) 
					storage.state = TaskState.CANCELLED;	
				if (expander != null) 
					expander.cancel();	
				// stopSelf ends the service, and onDestroy then marks any still pending or running
				// tasks cancelled.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
