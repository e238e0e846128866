package com.li.fayrouze;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Audio72666_PlaylistManager handles requests on a playlist in the background. Requests are sent to this service
 * using Intents that start the service. The service listens for requests to load an existing playlist, expand loaded or
 * default playlist tracks and save a playlist to persistent memory. The service sends broadcast notifications of success
 * or failure to manage or query a playlist. In the event of failure, the playlist is not modified by this service.
 * 
 * Playlist management is done on a single thread to avoid concurrent instances of this service that can result in a
 * corrupted playlist.
 * 
 */
public class Audio72666_PlaylistManager extends IntentService {
	// Current playlist
	private static Playlist currentPlaylist = null;

	/**
	 * Get the current playlist
	 * 
	 * @return The current playlist, or null if none has been loaded or expanded
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so callers can read it outside the service and it outlives each
		// service instance within the process.
		return (currentPlaylist);
	} // getCurrentPlaylist()

	// File store of a playlist
	private volatile PlaylistFileStore store = null;
	// Playlist expander
	private volatile PlaylistExpander expander = null;
	// Playlist manager status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Flag indicating that this service has been cancelled and will shut down
	private volatile boolean cancelled = false;

	/**
	 * Constructor
	 */
	public Audio72666_PlaylistManager() {
		// The name is given to the single worker thread that runs every request in turn.
		super("Audio72666_PlaylistManager");
	} // Constructor

	/**
	 * Load an existing playlist using data in persistent storage unless the playlist is not available or the data has
	 * expired
	 * 
	 * @param filename
	 *            Filename with which the playlist was persisted
	 * @param maxAge
	 *            The maximum time in milliseconds before the playlist data expires
	 * @return Playlist object or null if playlist could not be loaded from persistent storage or the data has expired
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// A new store is made for each request, so onDestroy and CANCEL act on the one now in use.
		store = new PlaylistFileStore();
		if (store != null) {
			try {
				long now = System.currentTimeMillis();
				store.open(this, filename); // File may not be available
				if (store.isCancelled() || store.isFailed()) {
					if (store.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return (playlist); // Opening the file was cancelled or failed
				} // if
				// A negative age means the saved timestamp is later than now, for example after a
				// clock change, and is treated as stale. A maxAge of zero or less turns expiry
				// off. With the default 86,400,000 ms, a playlist saved 25 hours ago is stale.
				long age = now - store.timestamp; // Elapsed time that playlist has been saved to persistent storage
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE); // Stale means that the playlist has expired
				} else {
					playlist = store.readPlaylist(this); // File may not have valid data
					setStatus(PlaylistStatus.FRESH);
				} // if
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); // IO error occurred
			} // try
		} // if
		return (playlist);
	} // loadPlaylist(String, long)

	/**
	 * Get the playlist manager status
	 * 
	 * @param context
	 *            The application context
	 * @return The playlist manager status
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.li.fayrouze.Audio72666.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				// setStatus stores the enum name, which valueOf maps back. Any other stored string
				// makes valueOf throw.
				status = PlaylistStatus.valueOf(preferences.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		} // if
		return (status);
	} // readStatus(ContextWrapper)

	/**
	 * Set the current playlist to the incoming playlist object
	 * 
	 * @param playlist
	 *            The incoming playlist object
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // setCurrentPlaylist(Playlist)

	/**
	 * Save a playlist to persistent storage with the filename provided
	 * 
	 * @param playlist
	 *            The playlist object
	 * @param filename
	 *            The filename to use for persisting the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no playlist, fails before any file is touched.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} // if
		setStatus(PlaylistStatus.SAVING);
		store = new PlaylistFileStore(playlist);
		if (store != null) {
			try {
				store.writePlaylist(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			} // try
		} // if
	} // savePlaylist(Playlist, String)

	/**
	 * Set the playlist manager's status in shared preferences
	 * 
	 * @param status
	 *            The playlist manager status
	 * */
	private void setStatus(PlaylistStatus status) {
		// The field keeps a copy so broadcasts can report the status without reading preferences.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences("com.li.fayrouze.Audio72666.PlaylistManager",
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so the static status queries see the new value as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	} // setStatus(PlaylistStatus)

	/**
	 * Helper to send an error broadcast message
	 * 
	 * @param filename
	 *            The filename used for persisting the playlist
	 * @param playlistId
	 *            The unique id of the playlist
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Message includes the playlist manager status
		errorIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", filename);
		} // if
		if (playlistId != null) {
			errorIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		} // if
		sendBroadcast(errorIntent);
	} // broadcastError(String, String)

	/**
	 * Returns true if the playlist manager is expanding a playlist
	 * 
	 * @param context
	 *            The application context
	 * @return True if the stored status is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING ? true : false);
	} // isExpanding(ContextWrapper)

	/**
	 * Returns true if the playlist manager is loading or expanding a playlist
	 * 
	 * @param context
	 *            The application context
	 * @return True if the stored status is loading or expanding
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Intent service not destroyed until last request is completed
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	} // isLoadingOrExpanding(ContextWrapper)

	/**
	 * Returns true if the playlist manager is saving or expanding a playlist
	 * 
	 * @param context
	 *            The application context
	 * @return True if the stored status is saving or expanding
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Intent service not destroyed until last request is completed
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	} // isSavingOrExpanding(ContextWrapper)

	/**
	 * Called when this service is created
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	} // onCreate()

	/**
	 * Called when this service is shut down
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled on shutdown, so a partly written playlist file is
		// not left behind. Loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
			store.state = TaskState.CANCELLED;
		} // if
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		} // if
		super.onDestroy();
	} // onDestroy()

	/**
	 * Called when an intent is processed for this service
	 * 
	 * @param intent
	 *            The incoming intent
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.li.fayrouze.Audio72666.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.li.fayrouze.PlaylistManager.extra.MAX_AGE_MILLISECS",
						24 * 60 * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} // if
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading, so a playlist read just before a cancel
				// is dropped and currentPlaylist keeps its old value.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} // if
				if (playlist != null) {
					// Broadcast the loaded playlist
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load, so a failed
						// request leaves the previous playlist in place.
						currentPlaylist = playlist;
						loadedIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(loadedIntent);
					} // if
				} else {
					// Not loaded: stale, not found or error
					Intent staleIntent = new Intent();
					staleIntent.setAction("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					staleIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Status is whatever loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING, or FRESH if the read returned nothing.
					staleIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.STATUS", status.name());
					staleIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(staleIntent);
				} // if
			} else if ("com.li.fayrouze.Audio72666.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the whole expansion working on one playlist object even if
				// the static field is reassigned meanwhile.
				Playlist original = currentPlaylist;
				String playlistId = null;
				Playlist playlist = null;
				if (original != null) {
					playlistId = original.getId();
					// A missing resource id defaults to 0, which is not a valid resource. All four
					// arrays must be supplied for getStringArray to succeed.
					int filesResId = intent.getIntExtra("com.li.fayrouze.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.li.fayrouze.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.li.fayrouze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypeResId = intent.getIntExtra("com.li.fayrouze.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filename = intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING after the expansion has already succeeded.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.li.fayrouze.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// Check if the service has been cancelled: don't need to expand a playlist
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.getId());
						return;
					} else if (original != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(original.getId(), original.getName());
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypeResId);
								playlist = expander.withTracks(original.getTracks())
										.withDescription(original.getDescription())
										.setRepeatMode(original.getRepeatMode())
										.addTracks(files, titles, descriptions, trackTypes).build();
							} // if
						} // if
					} // if
					// The expander may be cancelled from the main thread while build() runs, so
					// its result is discarded if that happened.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// There's something to give back
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(
									"com.li.fayrouze.Audio72666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.li.fayrouze.PlaylistManager.extra.PLAYLIST_ID",
									playlist.getId());
							sendBroadcast(expandedIntent);
						} // if
						// Saving comes after currentPlaylist is set and EXPANDED is broadcast, so
						// a failed save does not undo the expansion.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						} // if
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} // if
				} else {
					// Error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist there is nothing to expand and no playlist id to
					// report.
					broadcastError(null, null);
				} // if
			} else if ("com.li.fayrouze.Audio72666.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again after validating. A null current playlist ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist original = currentPlaylist;
				String filename = intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME");
				savePlaylist(original, filename);
			} else if ("com.li.fayrouze.Audio72666.PlaylistManager.action.CANCEL".equals(action)) {
				// This is handled by checking the cancelled flag
			} // if
		} // if
	} // onHandleIntent(Intent)

	/**
	 * Called when an intent starts this service
	 * 
	 * @param intent
	 *            The incoming intent
	 * @param flags
	 *            Additional data about the start request
	 * @param startId
	 *            A unique integer representing this start request
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// A CANCEL is caught here, on the main thread, before the superclass queues it. The
			// single worker thread runs requests in order, so a CANCEL that only went through
			// onHandleIntent would wait until the running load or expand had finished.
			if ("com.li.fayrouze.Audio72666.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = TaskState.CANCELLED;
				} // if
				if (expander != null) {
					expander.cancel();
				} // if
				// stopSelf() without a start id ends the service even when requests are still
				// queued. Cancelling therefore also drops any pending LOAD, EXPAND or SAVE.
				stopSelf(); // Destroy after possible cancellation
			} // if
		} // if
		return (super.onStartCommand(intent, flags, startId));
	} // onStartCommand(Intent, int, int)

} // Audio72666_PlaylistManager
