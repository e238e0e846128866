package com.li.fayrouze;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND, SAVE and CANCEL actions one at a time on a worker
 * thread. Each step is stored as a status in shared preferences and broadcast. Action names use
 * this class's prefix; extras use the shared PlaylistManager prefix.
 */
public class Audio72647_PlaylistManager extends IntentService {
	
	// Current Playlist
	private static Playlist currentPlaylist;
	
	// "Service" for load/save playlist
	private volatile PlaylistFileStore fileStore;
	// "Service" for playlist expansion/reduction
	private volatile PlaylistExpander expander;
	
	/**
	 * Written by onStartCommand on the main thread while the worker may be running, hence
	 * volatile. Nothing resets it, so every later intent on this instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	static Playlist getPlaylist( ) { return currentPlaylist; }
	
	
	public Audio72647_PlaylistManager( ) {
	    super("Audio72647_PlaylistManager");
	}
	

	
	/**
	 * Returns null on cancel, failure, staleness, a missing file or a read error. A failure sets
	 * ERROR_LOADING; a cancel sets no status, and the caller reports it.
	 */
	private Playlist loadPlaylist( String filename, long maxAgeMillisecs ) {
		Playlist playlist = null;

		// Instantiate file store
		fileStore = new PlaylistFileStore( );
		if ( fileStore != null ) {
			try {
				// Read before the files are loaded, so age counts from the start of the read.
				final long time = System.currentTimeMillis( );
				// Load playlist files on device
				fileStore.open(this, filename);
				// Check whether cancelled or failed?
				if ( fileStore.isCancelled( ) || fileStore.isFailed( ) ) {
					if ( fileStore.isFailed( ) ) setStatus( PlaylistStatus.ERROR_LOADING );
					return playlist;
				}
				// Check whether requested playlist is too old?
				final long age = time - fileStore.timestamp;
				// A max age of zero or less disables the check. A timestamp later than now gives a
				// negative age and is stale. With the default of 86400000 ms, files 25 hours old
				// give an age of 90000000 ms and are stale.
				if ( maxAgeMillisecs > 0 && ( age < 0 || age > maxAgeMillisecs ) ) {
					setStatus( PlaylistStatus.STALE );
					return playlist;
				}
				// Load playlist into memory from files on device
				playlist = fileStore.readPlaylist(this);
				setStatus( PlaylistStatus.FRESH );
			} catch ( FileNotFoundException e ) {
				// FileNotFoundException is caught ahead of its superclass IOException, so a
				// missing file reports NOT_FOUND.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace( );
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Static so other components can read the status committed by setStatus. Returns UNKNOWN if no
	 * status has been stored.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		SharedPreferences prefs = null;
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences( "com.li.fayrouze.Audio72647.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null && prefs.contains("STATUS") ) {
			String tmpStatus = prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name( ) );
			// The stored string must match a PlaylistStatus constant, or valueOf throws
			// IllegalArgumentException.
			playlistStatus = PlaylistStatus.valueOf( tmpStatus );
		}
		return playlistStatus;
	}
	
	
	static void setPlaylist( Playlist playlist ) { currentPlaylist = playlist; }
	
	
	/**
	 * A null playlist or a null or empty filename writes nothing and ends in ERROR_SAVING with an
	 * error broadcast, as does an IOException from writePlaylist.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist != null && filename != null && !"".equals(filename) ) {
			setStatus( PlaylistStatus.SAVING );
			fileStore = new PlaylistFileStore(playlist);
			if ( fileStore == null ) {
				return;
			}
			try {
				fileStore.writePlaylist( this, filename );
				setStatus( PlaylistStatus.SAVED );
				
				// Broadcast playlist saved
				Intent intent = new Intent( );
				intent.setAction( "com.li.fayrouze.Audio72647.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				intent.addCategory( Intent.CATEGORY_DEFAULT );
			    intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.FILENAME", filename );
				sendBroadcast( intent );
				
				return; // Successfully saved!
			} catch ( IOException e ) {
				e.printStackTrace( );
			}
		}
		
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	
	/**
	 * The field is set first because broadcastError reads it. commit() writes synchronously, so
	 * getStatus sees the value once this returns.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences( "com.li.fayrouze.Audio72647.PlaylistManager", MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit( );
			if ( editor != null ) {
				editor.putString( "STATUS", status.name( ) );
				editor.commit( );
			}
		}
	}
	
	
	/**
	 * Sends the current status, so set the status before calling. A null filename or playlist id
	 * is omitted from the extras.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent( );
		intent.setAction( "com.li.fayrouze.Audio72647.PlaylistManager.broadcast.ERROR" );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.STATUS", status.name( ) );
		if ( filename != null ) intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.FILENAME", filename );
		if ( playlistId != null ) intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		sendBroadcast( intent );
	}
	
	
	static boolean isExpanding( ContextWrapper context ) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	
	@Override
	public void onCreate( ) {
		super.onCreate( );
	}
	
	/**
	 * During SAVING the file store is not cancelled, so a write is not interrupted. Pending or
	 * running loads and expansions are cancelled.
	 */
	@Override
	public void onDestroy( ) {
		// If possible and not saving, cancel loading playlist files
		if ( status != PlaylistStatus.SAVING && fileStore != null && ( fileStore.isPending( ) || fileStore.isRunning( ) ) ) {
			fileStore.state = TaskState.CANCELLED;
		}
		// If possible, cancel (expanding|shrinking) playlist
		if ( expander != null && ( expander.isPending( ) || expander.isRunning( ) ) ) {
			expander.cancel( );
		}
		super.onDestroy( );
	}
    
    /**
     * Runs on the worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent( Intent intent ) {
    	if ( intent != null ) {
    		final String action = intent.getAction( );
    		
    		// Action: load playlist
    		if ( "com.li.fayrouze.Audio72647.PlaylistManager.action.LOAD".equals(action) ) {
    			
    			// Set status and get data from intent extras
    			setStatus( PlaylistStatus.LOADING );
    			final String filename = intent.getStringExtra( "com.li.fayrouze.PlaylistManager.extra.FILENAME" );
    			final long maxAgeMillisecs = intent.getLongExtra( "com.li.fayrouze.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000 ); // 24x60x60x1000 millisecs -- ie 24 hours
    			
    			// No filename provided in intent?
    			if ( filename == null || "".equals(filename) ) {
    				setStatus( PlaylistStatus.ERROR_LOADING );
    				broadcastError( filename, null );
    			// Call "private Playlist loadPlaylist(filename, maxAgeMillisecs)" to attempt
    			// loading the playlist
    			} else {
    				// A CANCEL can land during either task, so the test below checks the flag, the
    				// file store and the expander.
    				final Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );
    				
    				// If playlist was not cancelled, broadcast success/failure accordingly
    				if ( !cancelled && (fileStore == null || !fileStore.isCancelled( )) && (expander == null || !expander.isCancelled( )) ) {
	    				// Playlist loaded?
	    				if ( playlist != null ) {
		    				// Broadcast playlist loaded
	    					if ( playlist != null ) {
	    						Intent localIntent = new Intent( );
								localIntent.setAction( "com.li.fayrouze.Audio72647.PlaylistManager.broadcast.PLAYLIST_LOADED" );
								localIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// The shared playlist changes only on a successful, uncancelled
								// load.
								currentPlaylist = playlist;
		    					localIntent.putExtra( "com.li.fayrouze.PlaylistManager.extra.FILENAME", filename );
	    						sendBroadcast( localIntent );
	    					}
	    				// Failed to load playlist?
	    				} else {
	    					// Broadcast playlist not loaded
	    					Intent localIntent = new Intent( );
	    					localIntent.setAction( "com.li.fayrouze.Audio72647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
	    					localIntent.addCategory( Intent.CATEGORY_DEFAULT );
	    					// Holds the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	    					localIntent.putExtra( "com.li.fayrouze.PlaylistManager.extra.STATUS", status.name( ) );
	    					localIntent.putExtra( "com.li.fayrouze.PlaylistManager.extra.FILENAME", filename );
	    					sendBroadcast( localIntent );
	    				}
    				// Cancelled loading playlist?
    				} else {
    					setStatus( PlaylistStatus.CANCELLED_LOADING );
    					broadcastError( filename, null );
    				}
    			}
    		// Action: (expand|shrink) playlist
    		} else if ( "com.li.fayrouze.Audio72647.PlaylistManager.action.EXPAND".equals(action) ) {
    			setStatus( PlaylistStatus.EXPANDING );
    			// A local snapshot, so the expansion works on one instance even if the static
    			// field is replaced.
    			final Playlist sourcePlaylist = currentPlaylist;
    			
    			// If playlist is not available to expand, abort this thread
    			if ( sourcePlaylist != null ) {
	    			// Setup local variables from intent extras
	    			final String playlistId = sourcePlaylist.getId( );
	    			// All four resource ids are required. 0 is not a valid resource id, and
	    			// getStringArray throws Resources.NotFoundException for it.
	    			final int filesResId = intent.getIntExtra( "com.li.fayrouze.PlaylistManager.extra.FILES_RES_ID", 0 );
	    			final int titlesResId = intent.getIntExtra( "com.li.fayrouze.PlaylistManager.extra.TITLES_RES_ID", 0 );
	    			final int descriptionsResId = intent.getIntExtra( "com.li.fayrouze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
	    			final int trackTypesResId = intent.getIntExtra( "com.li.fayrouze.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
	    			final String playlistFilename = intent.getStringExtra( "com.li.fayrouze.PlaylistManager.extra.FILENAME" );
	    			// A missing filename still passes this test, and savePlaylist then ends in
	    			// ERROR_SAVING.
	    			final boolean savePlaylistAfter = !("").equals(playlistFilename) && intent.getBooleanExtra( "com.li.fayrouze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
	    			
	    			// Attempt to expand/shrink playlist
	    			Playlist localPlaylist = null;
	    			if ( cancelled ) {
	    				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
	    				broadcastError( null, sourcePlaylist.getId( ) );
	    				return;
	    			} else if ( sourcePlaylist != null ) {
	    				Resources resources = null;
	    				String [] files, titles, descriptions, trackTypes;
   						// Kept in the field so onStartCommand and onDestroy can cancel this
   						// expansion.
   						if ( (resources=getResources()) != null && (expander=new PlaylistExpander(sourcePlaylist.getId(), sourcePlaylist.getName())) != null ) {
	   						files = resources.getStringArray( filesResId );
	   						titles = resources.getStringArray( titlesResId );
	   						descriptions = resources.getStringArray( descriptionsResId );
	   						trackTypes = resources.getStringArray( trackTypesResId );
	    					localPlaylist = expander.withTracks( sourcePlaylist.getTracks( ) ).setPlayOrder( sourcePlaylist.getPlayOrder( ) ).setRepeatMode( sourcePlaylist.getRepeatMode( ) ).addTracks( files, titles, descriptions, trackTypes ).build( );
	    				}
	    			}
	    		
	    			// If playlist expansion/reduction was not cancelled, broadcast success/failure accordingly
					if ( expander == null || !expander.isCancelled( ) ) {
	    				// Successfully expanded/shrank playlist?
	    				if ( localPlaylist != null ) {
	    					setStatus( PlaylistStatus.EXPANDED );
	    					
	    					// Broadcast playlist expansion successful
	    					if ( localPlaylist != null ) {
	    						Intent localIntent = new Intent( );
								localIntent.setAction( "com.li.fayrouze.Audio72647.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
								localIntent.addCategory( Intent.CATEGORY_DEFAULT );
								// Replaced only after a successful, uncancelled expansion. The
								// same instance is saved below.
								currentPlaylist = localPlaylist;
		    					localIntent.putExtra( "com.li.fayrouze.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.getId( ) );
		    					sendBroadcast( localIntent );
	    					}
	    					
	    					// Save expanded playlist?
	    					if ( savePlaylistAfter ) savePlaylist( localPlaylist, playlistFilename );
	    				} else {
	    					setStatus( PlaylistStatus.ERROR_EXPANDING );
	    					broadcastError( null, playlistId );
	    				}
		    		} else {
		    			setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
		    		}
    			} else {
    				setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
    		// Action: save playlist
    		} else if ( "com.li.fayrouze.Audio72647.PlaylistManager.action.SAVE".equals( action) ) {
    			// savePlaylist sets SAVING itself as well. A null current playlist ends in
    			// ERROR_SAVING.
    			setStatus( PlaylistStatus.SAVING );
    			savePlaylist( currentPlaylist, intent.getStringExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME") );
    		// Action: cancel
    		} else if ( "com.li.fayrouze.Audio72647.PlaylistManager.action.CANCEL".equals(action) ) {
    			// Cancellation is handled in onStartCommand
    		}
    	}
	}
	
	/**
	 * Runs on the main thread before queuing, so a CANCEL acts while onHandleIntent is still
	 * working on an earlier intent.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if ( intent != null && "com.li.fayrouze.Audio72647.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			cancelled = true;
			// If possible, cancel loading/expanding playlist
			if ( fileStore != null ) fileStore.state = TaskState.CANCELLED; // playlist files
			if ( expander != null ) expander.cancel( );
			// Stop this service
			this.stopSelf( ); 
		}
		// The CANCEL intent is still queued and reaches onHandleIntent, whose CANCEL branch is
		// empty.
		return super.onStartCommand( intent, flags, startId );
	}

}
