package com.li.fayrouze;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A basic IntentService to load, expand, and save Playlist metadata.
 * The service can be started with any combination of Load, Expand, and Save commands using the
 * Load, Expand, and Save actions respectively. The service loads or saves using a filename,
 * expands from string array resources specified as extras, and broadcast any success, failure, or
 * error status updates with predefined Intent broadcasts (using the broadcast versions of the
 * preceeding verbs).
 */
public class Audio72649_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or set them on the main thread.
	 */
	private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
	private volatile PlaylistFileStore storage;
	private volatile PlaylistExpander expander;
	/**
	 * Set by a CANCEL start and never cleared by this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance. An EXPAND or SAVE in a later instance works on
	 * the playlist left by the last successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Load a playlist from the given file.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist=null;
		
		// Create a FileStore and populate it from the filename.
		storage = new PlaylistFileStore();
		if(storage==null) return playlist;
		
		// Load the playlist
		try {
			// Taken before loading so the time spent in load does not count toward the age.
			long now = System.currentTimeMillis();
			storage.open(this, filename);
			// Returns null. A failure sets ERROR_LOADING; a cancel leaves the status, and the
			// caller reports it through storage.isCancelled().
			if(storage.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if(storage.isCancelled() || storage.isFailed()) return playlist;
			
			// Check if it's fresh enough (worth the cost of loading it)
			long age = now - storage.timestamp;
			// A maxAge of zero or less skips this check. A negative age, meaning a timestamp ahead
			// of now, counts as stale. With the default of 86400000 ms (one day), a file stamped
			// 25 hours ago has age 90000000 and is rejected as STALE.
			if(maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = storage.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is a subclass of IOException, so this handler must stay ahead
			// of the general one.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Save a playlist to the given file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check if we actually have a playlist to save
		if(playlist==null || filename==null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// The SAVE branch also sets this, but it is needed here for the save that follows an
		// expansion, where status was EXPANDED.
		setStatus(PlaylistStatus.SAVING);
		
		// Create a FileStore and populate it from the Playlist.
		storage = new PlaylistFileStore(playlist);
		if(storage==null) return;
		
		// Save the playlist
		try { storage.writePlaylist(this, filename);
			setStatus(PlaylistStatus.SAVED);
			
			// Broadcast that a playlist was successfully saved
			Intent intent = new Intent();
			intent.setAction("com.li.fayrouze.Audio72649.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
			return;
			
		} catch (IOException e) { e.printStackTrace(); }
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Persist the specified status in the manager preferences, so that other components
	 * can check it with the static status methods.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preference file name belongs to this class, so each manager class keeps its own
		// STATUS.
		SharedPreferences prefs = getSharedPreferences("com.li.fayrouze.Audio72649.PlaylistManager",Context.MODE_PRIVATE);
		if(prefs==null) return;
		Editor editor = prefs.edit();
		if(editor==null) return;
		editor.putString("STATUS",status.name());
		// commit writes synchronously, so a getStatus call made after this returns sees the new
		// value.
		editor.commit();
	}
	
	/**
	 * Gets the current manager status from the manager preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.li.fayrouze.Audio72649.PlaylistManager",Context.MODE_PRIVATE);
		if(prefs!=null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a name that is not a constant, so
			// renaming a PlaylistStatus constant breaks reading a value stored under the old name.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Sets the current playlist static member.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio72649_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Gets the current playlist static member.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio72649_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Broadcast an error with the given context.
	 * @param filename If the error is related to a file, the filename of the file to report.
	 * @param playlistId If the error is related to a playlist, the playlist Id to report.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.li.fayrouze.Audio72649.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.li.fayrouze.PlaylistManager.extra.STATUS", status.name());
		if(filename!=null) intent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", filename);
		if(playlistId!=null) intent.putExtra("com.li.fayrouze.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	/**
	 * Checks the stored status of the playlist manager service.
	 * @return A boolean indicating whether or not any playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// Reads the persisted value, so it keeps reporting the last status written even after the
		// service has stopped.
		return (getStatus(ctx) == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	/**
	 * Checks the stored status of the playlist manager service.
	 * @return A boolean indicating whether any playlist is in the process of loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	/**
	 * Checks the stored status of the playlist manager service.
	 * @return A boolean indicating whether any playlist is in the process of saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING) ? true : false;
	}
	
	public Audio72649_PlaylistManager() {
		super("Audio72649_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * A save in progress is left to finish. Any other pending or running file operation, and any
	 * expansion, is cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel any pending file or expanding operations.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning()))
			storage.state = TaskState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		final String action = intent.getAction();
		
		// If Load action is specified, load the playlist from the given file.
		if("com.li.fayrouze.Audio72649.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra("com.li.fayrouze.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
			if(filename==null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after loading because a CANCEL start can arrive on the main thread while
			// load runs. A cancelled load reports CANCELLED_LOADING instead of NOT_LOADED.
			if(cancelled || (storage != null && storage.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if(playlist == null) {
				// Broadcast that a playlist was not loaded or created
				Intent bcintent = new Intent();
				bcintent.setAction("com.li.fayrouze.Audio72649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				bcintent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing was loaded, for example STALE or
				// NOT_FOUND.
				bcintent.putExtra("com.li.fayrouze.PlaylistManager.extra.STATUS", status.name());
				bcintent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(bcintent);
			} else {
				if(playlist != null) {
					Intent bcintent = new Intent();
					bcintent.setAction("com.li.fayrouze.Audio72649.PlaylistManager.broadcast.PLAYLIST_LOADED");
					bcintent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only on a successful load.
					Audio72649_PlaylistManager.currentPlaylist = playlist;
					bcintent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bcintent);
				}
			}
		}
		
		// If the Expand action is specified, process and expand the contained playlist
		// resources and save to the given file if SAVE_AFTER_EXPANDING is specified.
		else if("com.li.fayrouze.Audio72649.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist currentPlaylist = Audio72649_PlaylistManager.currentPlaylist;
			Playlist newPlaylist = null;
			if(currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String sourcePlaylistId = currentPlaylist.getId();
			// Each id must name a string-array resource. getStringArray throws
			// Resources.NotFoundException otherwise, including for the default 0.
			final int filesId = intent.getIntExtra("com.li.fayrouze.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesId = intent.getIntExtra("com.li.fayrouze.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsId = intent.getIntExtra("com.li.fayrouze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesId = intent.getIntExtra("com.li.fayrouze.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME");
			// A missing filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(filename)
					&& intent.getBooleanExtra("com.li.fayrouze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) ? true : false;
			
			// Use the context resources to load the playlist tracks as an
			// expander instance, and re-build a new playlist from all the arrays.
			Resources res = null;
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.getId());
				return;
			} else if(currentPlaylist == null
					|| (res = getResources()) == null
					|| (expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getName())) == null) {
				newPlaylist = null;
			} else {
				String[] files=res.getStringArray(filesId);
				String[] titles=res.getStringArray(titlesId);
				String[] descriptions=res.getStringArray(descriptionsId);
				String[] trackTypes=res.getStringArray(trackTypesId);
				newPlaylist = expander.withDescription(currentPlaylist.getDescription())
						.withTracks(currentPlaylist.getTracks())
						.addTracks(files, titles, descriptions, trackTypes)
						.build();
			}
			
			// Tested before the result, so a cancel during expansion wins over a built playlist.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			} else if(newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if(newPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction("com.li.fayrouze.Audio72649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					Audio72649_PlaylistManager.currentPlaylist = newPlaylist;
					expandedIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.PLAYLIST_ID",newPlaylist.getId());
					sendBroadcast(expandedIntent);
				}
				// Runs after the EXPANDED broadcast, so receivers see EXPANDED and then SAVED or
				// an error.
				if(saveAfterExpanding) savePlaylist(newPlaylist, filename);
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, sourcePlaylistId);
		}
		
		// If the SAVE action was specified, save the current playlist
		// to the specified filename location.
		else if("com.li.fayrouze.Audio72649.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audio72649_PlaylistManager.currentPlaylist, intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME"));
		}
		
		// Responses to the CANCEL action are handled in onStartCommand.
		else if("com.li.fayrouze.Audio72649.PlaylistManager.action.CANCEL".equals(action)) {
			
		}
	}
	
	/**
	 * This runs on the main thread before the intent is queued, so a CANCEL reaches running work
	 * at once instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null
				&& "com.li.fayrouze.Audio72649.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(storage != null) storage.state = TaskState.CANCELLED;
			if(expander != null) expander.cancel();
			// Stopping without a start id ends the service whatever else is queued.
			stopSelf();
		}
		// The CANCEL intent is still handed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
