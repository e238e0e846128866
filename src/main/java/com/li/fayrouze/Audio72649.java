/*
 * Shows one audio playlist as a list screen with playback controls, a seek bar, shuffle and repeat
 * indicators and a per-track context menu, and drives playback through a bound AudioService.
 * Between onStart and onStop both the audio and cache services are bound, and three broadcast
 * receivers push service state and playlist-manager results into the fields and views. The
 * playlist is built at once from resource arrays or, when expandable, loaded or expanded by
 * Audio72649_PlaylistManager, which hands it back through a static slot. Shuffle and repeat modes
 * persist in shared preferences and are applied to both the activity's list and the service's.
 */
package com.li.fayrouze;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

/**
 * The activity itself is the click listener for every playback button and both indicator boxes.
 * onClick tells them apart by view id, so a new control needs an id branch there and a
 * setOnClickListener(this) call in onCreate.
 */
public class Audio72649 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Identifier for the about dialog.
     */
    private static final int ABOUT_DIALOG = 0;

    /**
     * Identifier for the track info dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    /**
     * Identifier for the wait-for-results dialog.
     */
    private static final int WAIT_DIALOG = 3;

    /**
     * Context menu groups.
     */
    private static final int MENU_RINGTONE_GROUP = 1;
    /**
     * Group ids must stay distinct from one another. onContextItemSelected picks the action from
     * the group id alone and reads the item id as the list row, then adds listOffset to it to get
     * the playlist index.
     */
    private static final int MENU_NOTIFICATION_GROUP = 2;
    private static final int MENU_ALARM_GROUP = 3;
    private static final int MENU_SHARE_GROUP = 4;
    private static final int MENU_TRACK_INFO_GROUP = 6;
    private static final int MENU_DOWNLOAD_GROUP = 11;
    private static final int MENU_DOWNLOAD_ONLY_GROUP = 12;
    private static final int MENU_CACHE_GROUP = 13;
    private static final int MENU_PLAY_GROUP = 14;
    private static final int MENU_PLAY_FREE_GROUP = 15;
    private static final int MENU_PAUSE_GROUP = 16;
    private static final int MENU_STOP_GROUP = 17;
    private static final int MENU_CACHE_TRACK_GROUP = 18;
    private static final int MENU_UNDOWNLOAD_GROUP = 19;

    private static boolean enabled = true;

    /**
     * Last known bad HTML source.
     */
    volatile String lastBadHtml;

    /**
     * Static, so every instance of this activity shares one helper. onCreate asks it, with the key
     * "classic", whether the action bar shows the home-as-up affordance.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * Handler interface to update audio receiver.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Activity to receive the broadcast messages
         */
        final Audio72649 activity;

        /**
         * Constructor.
         */
        public AudioServiceReceiver( Audio72649 activity ) {
            this.activity = activity;
        }

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds a different playlist, including
            // position and error broadcasts. The seek bar, buttons and title therefore mirror the
            // service only while isPlayingPlaylist() holds.
            if (!activity.isPlayingPlaylist()) {
                return;
            }

            if ("com.li.fayrouze.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.li.fayrouze.extra.STATE");
                intent.getIntExtra("com.li.fayrouze.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant, and NullPointerException when the extra is missing. The
                // sender must therefore include a valid state name with every STATE_CHANGED
                // broadcast.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                // A new track is starting. The title is read back from the service, the pause
                // button is shown, and progress resets to 0 before any duration is known.
                case Preparing:
                    if (activity.audioService != null) activity.setTrackTitle(activity.audioService.getNowPlayingText());
                    activity.updatePlayPauseButtons(true);
                    // Preparing, Playing and Stopped all stop the blink timer and force the
                    // current-time view visible, so a blink that had just hidden it does not leave
                    // it hidden.
                    if (activity.progressTimer != null && activity.currentTimeView != null) {
                        activity.progressTimer.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (activity.seekBar != null) activity.seekBar.setProgress(0);
                    activity.setCurrentTime("0:00");
                    break;
                case Playing:
                    // refreshSeekBar re-reads the duration and position from the service and
                    // schedules the next progress update, so it has to run when playback actually
                    // starts.
                    activity.refreshSeekBar();
                    activity.updatePlayPauseButtons(true);
                    if (activity.progressTimer != null && activity.currentTimeView != null) {
                        activity.progressTimer.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    // Paused is the only state that starts the timer built around BlinkRunnable.
                    // The other handled states stop it again.
                    if (activity.progressTimer != null) activity.progressTimer.start();
                    break;
                case Stopped:
                    // onStop clears the cached seekBar field, so the view is looked up again here
                    // before it is reset to 0.
                    if (activity.seekBar == null) activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    if (activity.seekBar != null) activity.seekBar.setProgress(0);
                    activity.setCurrentTime("0:00");
                    activity.updatePlayPauseButtons(false);
                    if (activity.progressTimer != null && activity.currentTimeView != null) {
                        activity.progressTimer.stop();
                        activity.currentTimeView.setVisibility(View.VISIBLE);
                    }
                    // A stopped player shows an empty title. A title that already reads the
                    // no_track string is left as it is.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        activity.setTrackTitle("");
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so the list matches the new playback
                // state. getListAdapter() stays null until updateListView has run, hence the
                // check.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.li.fayrouze.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position goes straight into the seek bar, whose max refreshSeekBar set
                    // from audioService.getDuration(), so both values must use the same unit. The
                    // same number is formatted for the current-time label.
                    int position = intent.getIntExtra( "com.li.fayrouze.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress( position);
                    activity.setCurrentTime( TimeFormatter.format( position));
                }
            } else if ("com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.li.fayrouze.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string. A non-empty text is blanked
                // while the service is Stopped, unless the title already reads no_track. For
                // example, a stopped service that reports "Song" while the title shows an older
                // name leaves the title empty.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = activity.getString(R.string.no_track);
                } else {
                    if (activity.audioService != null
                            && activity.audioService.getState() == PlaybackState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                activity.setTrackTitle(nowPlayingText);
            } else if ("com.li.fayrouze.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes need no update here
            } else if ("com.li.fayrouze.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.li.fayrouze.extra.ERROR_MESSAGE");
                // A null message leaves the current title in place. Otherwise the error text
                // replaces the title and is stored in statusText like any other title.
                if (message != null) activity.setTrackTitle(message);
            }
        }
    }

    /**
     * Handler interface to cache service receiver.
     */
    public static class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Activity to receive the broadcast messages
         */
        Audio72649 audio;

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handler interface to ringtone receiver.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Activity to receive the broadcast messages
         */
        final Audio72649 activity;

        /**
         * Constructor
         * @param a
         */
        public SetRingtoneReceiver(Audio72649 a) {
            super();
            activity = a;
        }

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Results are not reported to the user
            if (!"com.li.fayrouze.SetRingtoneService.RINGTONE_SET".equals( action)) {
                "com.li.fayrouze.SetRingtoneService.ERROR".equals( action);
            }
        }
    }

    /**
     * Handler interface to update playlist manager status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Activity to receive the broadcast messages
         */
        final Audio72649 activity;

        /**
         * Constructor
         * @param a
         */
        public PlaylistManagerReceiver(Audio72649 a) {
            super();
            activity = a;
        }

        /* (non-Javadoc)
         * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A saved playlist was read back. The result is taken from the manager's static
            // current-playlist slot, not from the intent.
            if ("com.li.fayrouze.Audio72649.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action)) {
                // Evaluated before activity.playlist is replaced, because it compares the service
                // against the old list. It is also true when the service has no playlist at all,
                // so a fresh service receives the loaded list as well.
                boolean playlistWasPlaying = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist( activity.playlist));
                // The modes come from preferences rather than from the loaded file. The user's
                // latest shuffle and repeat choice therefore overrides whatever order and mode
                // were stored with the playlist.
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder orderMode = activity.getPlaylistMode();
                Playlist loadedPlaylist = Audio72649_PlaylistManager.getCurrentPlaylist();
                // A null slot means there is nothing to apply, and the list already on screen
                // stays.
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode( repeatMode);
                    activity.playlist.setPlayOrder(orderMode);
                    // Order matters here. The service gets the list, with its current track
                    // carried over, before the list view and both indicators are refreshed from
                    // the same object.
                    activity.syncServicePlaylist( activity.playlist);
                    activity.updateListView( activity.getListView());
                    activity.updateShuffleIndicator(activity.getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    // Only the load path saves again here, writing back the list with the modes
                    // just applied. The expand path asks the manager to save after expanding
                    // instead.
                    activity.requestSavePlaylist();
                    if (playlistWasPlaying) {
                        activity.audioService.setPlaylist( activity.playlist);
                        activity.audioService.syncPlaylist();
                    }
                    activity.refreshSeekBar();
                    // When the service sits paused on this playlist, the blink timer is restarted,
                    // matching what a Paused state broadcast does.
                    if (activity.audioService != null
                            && activity.isPlayingPlaylist()
                            && activity.audioService.getState() == PlaybackState.Paused) {
                        if (activity.progressTimer != null) activity.progressTimer.start();
                    }
                }
            } else if ("com.li.fayrouze.Audio72649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action)) {
                // No usable saved playlist was found, so the list is built from the resource
                // arrays through the manager's expand action.
                activity.expandPlaylist();
            } else if ("com.li.fayrouze.Audio72649.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action)) {
                // Same hand-over as PLAYLIST_LOADED but without a save request, because
                // expandPlaylist already passed SAVE_AFTER_EXPANDING to the manager.
                boolean playlistWasPlaying = activity.audioService != null
                        && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSamePlaylist( activity.playlist));
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder orderMode = activity.getPlaylistMode();
                Playlist loadedPlaylist = Audio72649_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;
                    activity.playlist.setRepeatMode( repeatMode);
                    activity.playlist.setPlayOrder( orderMode);
                    activity.syncServicePlaylist( activity.playlist);
                    activity.updateListView( activity.getListView());
                    activity.updateShuffleIndicator(activity.getPlaylistMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    if (playlistWasPlaying) {
                        activity.audioService.setPlaylist( activity.playlist);
                        activity.audioService.syncPlaylist();
                    }
                }
                // The spinner started by expandPlaylist is stopped whether or not a playlist came
                // back.
                activity.stopRefreshAnimation();
            } else if ("com.li.fayrouze.Audio72649.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action)) {
                // Nothing to do after saving
            } else if ("com.li.fayrouze.Audio72649.PlaylistManager.broadcast.ERROR".equals( action)) {
                // The status extra names a PlaylistStatus constant, and an unknown name makes
                // valueOf throw. Only ERROR_EXPANDING changes the UI, by stopping the refresh
                // spinner. A missing extra is ignored.
                String statusString = intent.getStringExtra( "com.li.fayrouze.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            activity.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Audio service handler.
     */
    AudioService audioService;

    /**
     * Audio service receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cache service handler.
     */
    AudioCacheService cacheService;

    /**
     * Together with cacheBindRequested this guards onStart, so the cache service is bound at most
     * once per start. onStop clears both flags and unbinds if either one is set.
     */
    boolean cacheBound;

    /**
     * Set ringtone receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Theme template index
     */
    int themeStyle = -1;

    /**
     * Current playlist.
     */
    Playlist playlist;

    /**
     * Player type
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Track info title
     */
    String trackInfoTitle;

    /**
     * Track info album
     */
    String trackInfoAlbum;

    /**
     * Track info artist
     */
    String trackInfoArtist;

    /**
     * Track info year
     */
    String trackInfoYear;

    /**
     * Track info stream status (shoutcast)
     */
    String trackInfoShoutcast;

    /**
     * Track info description
     */
    String trackInfoDescription;

    /**
     * Track info scroll position
     */
    int trackInfoScrollY;

    /**
     * Toast to display messages
     */
    private Toast toast = null;

    /**
     * Task fetching track info in the background
     */
    InfoTask pendingTask;

    /**
     * Item to fetch track info for
     */
    AudioItem pendingItem;

    /**
     * Audio service bound to activity?
     */
    boolean bound = false;

    /**
     * Set while a bind to the audio service is pending
     */
    private boolean bindRequested = false;

    /**
     * Marks a cache bind that has been requested but may not have connected yet. onStop also
     * unbinds on this flag, so a start and stop without a connection still releases the binding.
     */
    boolean cacheBindRequested = false;

    /**
     * Status text shown in the title view
     */
    String statusText;

    /**
     * Offset added to list positions
     */
    private int listOffset;

    /**
     * Created while the activity is constructed on the main thread. Runnables posted here, such as
     * track-info results and error reports, therefore run on the UI thread, where dialogs and
     * views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Update timer
     */
    ProgressTimer progressTimer= new ProgressTimer(new BlinkRunnable(this));

    /**
     * Update seek bar
     */
    Runnable progressUpdater = new ProgressUpdater(this);

    /**
     * List state for restoring after orientation change
     */
    private Parcelable listState;

    /**
     * Allows setting a track as ringtone
     */
    private boolean ringtoneAllowedAudio = true;

    /**
     * Allows setting a track as notification sound
     */
    private boolean ringtoneAllowedNotification = true;

    /**
     * Allows setting a track as alarm sound
     */
    private boolean ringtoneAllowedAlarm = true;

    /**
     * Allows sharing a track from the context menu
     */
    private boolean shareAllowed = true;

    /**
     * Allows the share action in the options menu
     */
    private boolean shareActionAllowed = true;

    /**
     * Flag to defer progress until the refresh action is ready
     */
    private boolean startProgressPending;

    /**
     * Whether the refresh action is shown
     */
    private boolean needRefreshAction;

    /**
     * Handle to the refresh action
     */
    private MenuItem refreshItem;

    /**
     * Display rotation at creation
     */
    private int displayRotation = -1;

    /**
     * Set while a configuration change retains the instance
     */
    private boolean configChanging;

    /**
     * Status text view
     */
    private TextView titleView;

    /**
     * Current time view (to reduce garbage)
     */
    TextView currentTimeView;

    /**
     * Whether the next blink shows the current time view
     */
    boolean blinkVisible;

    /**
     * Total time view (to reduce garbage)
     */
    private TextView totalTimeView;

    /**
     * Seek bar (to reduce garbage)
     */
    SeekBar seekBar;

    /**
     * Looked up lazily, in onCreate and updatePlayPauseButtons. After each update exactly one of
     * play and pause is visible.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Whether the track info dialog is showing
     */
    boolean showingTrackInfo;

    /**
     * Track info dialog view
     */
    private View trackInfoView;

    /**
     * Background image
     */
    private ImageView backgroundImage;

    /**
     * Whether the playlist can be expanded
     */
    private boolean playlistExpandable;

    /**
     * Registered in onStart and unregistered in onStop. The null check in onStart keeps it from
     * being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set on first creation; starts playback once the list is loaded
     */
    boolean firstLoad;

    /**
     * Background sync task
     */
    Audio72649_CacheSyncTask syncTask;

    /**
     * Show a string containing the artist, album, and genre in brackets (if available):
     * "&lt;title&gt; (&lt;artist&gt;, &lt;album&gt;, &lt;genre&gt;)", followed by the item URI for linked items.
     * @param item Audio item to add information for
     * @return Title and extra metadata, if available
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds "<title> (<artist>, <album>, <genre>)" from the non-empty parts only. Title
        // "Song", artist "A", no album and genre "G" gives "Song (A, G)"; an album "B" alone gives
        // "Song (B)". Items that show their URI get it appended after a space. An empty title
        // falls back to the URI, or to "" if that is empty too, and a null item gives "". The
        // result is always wrapped in the listening_to format string.
        String title = "";
        if (item != null) {
            title = item.getTitle();
            if (title != null && title.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String genre = item.getGenre();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                if (hasArtist || hasAlbum || hasGenre) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasGenre)
                            title += ", " + genre;
                    } else if (hasAlbum) {
                        title += album;
                        if (hasGenre)
                            title += ", " + genre;
                    } else if (hasGenre) {
                        title += genre;
                    }
                    title += ")";
                }
                if (item.showsUri()) {
                    if (title.length() > 0) title += " ";
                    title += item.getUri();
                }
            } else {
                title = item.getUri();
                if (title != null && title.length() > 0)
                    title = item.getUri();
                else
                    title = "";
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Set item as ringtone.
     * @param position Track position to set
     * @param ringtoneType Ringtone, notification, alarm
     */
    private void setRingtone( int position, int ringtoneType) {
        // Checks run in this order, and each failure shows a long toast and returns. Storage must
        // be mounted, a playlist present, the index valid with a non-null item, and the item not a
        // live stream. A RINGTONE type also needs a phone radio, which notification and alarm
        // sounds do not.
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals( state)) {
            String message = getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( ringtoneType));
            Toast.makeText( this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex( position))
            item = playlist.getItem( position);
        if (item == null) {
            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.getType().isLiveStream()) {
            String message = getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( ringtoneType));
            Toast.makeText( this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Devices without a phone radio cannot set the ringtone
        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work itself runs in SetRingtoneService, which gets the item, the playlist folder and
        // the RingtoneManager type. SetRingtoneReceiver is registered for that service's
        // RINGTONE_SET and ERROR actions.
        Intent intent = new Intent( this, SetRingtoneService.class);
        intent.putExtra( "com.li.fayrouze.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra( "com.li.fayrouze.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
        intent.putExtra( "com.li.fayrouze.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService( intent);
    }

    /**
     * Request load of current playlist, up to specified age.
     * @param maxAge Maximum age of playlist, in milliseconds.
     */
    private void requestPlaylistLoad(long maxAge) {
        // The explicit intent's action string selects LOAD inside Audio72649_PlaylistManager. Save
        // and expand use the same file name, so all three work on one stored playlist. maxAge is
        // in milliseconds, and results are handled by PlaylistManagerReceiver.
        Intent intent = new Intent( "com.li.fayrouze.Audio72649.PlaylistManager.action.LOAD", null, Audio72649.this, Audio72649_PlaylistManager.class);
        intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.FILENAME", "Audio72649_playlist.json");
        intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService( intent);
    }

    /**
     * Update the data items in the list view.
     * @param lv List view to fill.
     */
    void updateListView(ListView lv) {
        if (lv == null) return;
        // The adapter is created on the first call. Later calls only hand the existing adapter the
        // new playlist, so one adapter instance serves the screen.
        if (getListAdapter() == null) {
            setListAdapter( new PlaylistAdapter( this, playlist, R.layout.audio_list_row_audio72649));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null) adapter.setPlaylist( playlist);
        }
        // Restores the scroll position that savePlayerState wrote to this activity's private
        // preferences. listIndex is the first visible row and listTop its pixel offset, and both
        // default to 0.
        SharedPreferences lp = getPreferences(MODE_PRIVATE);
        if (lp != null) {
            int listIndex = lp.getInt("listIndex", 0);
            int listTop = lp.getInt("listTop", 0);
            ListView listView = getListView();
            listView.setSelectionFromTop(listIndex, listTop);
        }

        // Auto-play happens once per fresh creation. Track 0 starts if the service is stopped, or
        // paused on another playlist; a service that is playing is left alone. firstLoad is
        // cleared only when both the playlist and the service exist, so a call made before the
        // service connects leaves auto-play for a later call.
        if (firstLoad && playlist != null && audioService != null) {
            boolean serviceIsOnThisPlaylist = playlist.isSamePlaylist( audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !serviceIsOnThisPlaylist)) {
                playTrack( 0);
            }
            firstLoad = false;
        }
    }

    /**
     * Fill the track info fields from an item and its stream status.
     * @param item Item to show information for
     * @param result Fetch metadata load result
     */
    void fillTrackInfo( AudioItem item, LoadResult result) {
        // result is compared by reference with LoadResult.empty(). Any other result appends its
        // song title after a blank line and builds the stream block, one line each: online or
        // offline, current and unique listeners, peak, max, and bitrate.
        if (result != null && result != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0)
                trackInfoTitle = item.getTitle() + separator + separator + result.getSongTitle();
            else
                trackInfoTitle = item.getTitle();
            trackInfoShoutcast = new StringBuilder()
                    .append(result.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            result.getCurrentListeners(), result.getUniqueListeners()))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, result.getPeakListeners()))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, result.getMaxListeners()))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, result.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked every time, so onPrepareDialog hides those sections.
        // The description comes from the item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Show the track information dialog (send empty item for error case).
     * @param item Item to show information for
     * @param result Fetch metadata load result
     */
    void postTrackInfo( AudioItem item, LoadResult result) {
        // The pending task and item are cleared first, so onSaveInstanceState no longer stores a
        // finished request and onDestroy has nothing to cancel. The dialog work then runs later
        // through the handler on the UI thread.
        pendingTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new TrackLoadRunnable(this, item, result));
    }

    /**
     * Update indicator for shuffle.
     * @param order Play order enum
     */
    void updateShuffleIndicator(PlayOrder order) {
        // Returns quietly when the layout has no shuffle indicator. Any order other than SHUFFLE
        // shows the off icon.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;
        switch (order) {
        case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            break;
        case SHUFFLE:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
            break;
        default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            break;
        }
    }

    /**
     * Set the shuffle mode and save to preferences and service and playlist.
     * @param order Shuffle mode
     * @param toastText Toast text to display
     */
    private void setShuffleMode( PlayOrder order, String toastText) {
        // Update playlist
        if (playlist != null) {
            // The activity's list is reshuffled every time SHUFFLE is chosen, even if it was
            // shuffling already.
            playlist.setPlayOrder( order);
            if (order == PlayOrder.SHUFFLE) playlist.shuffle();
        }

        // Update service
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        // The service's list takes the same order. If it already has the same order as the freshly
        // shuffled activity list, it is left alone so both lists keep agreeing. Otherwise, or when
        // there is no activity list, it is shuffled separately.
        if (serviceList != null) {
            serviceList.setPlayOrder( order);
            if (order == PlayOrder.SHUFFLE) {
                if ((playlist != null) ? !serviceList.hasSameOrder( playlist) : true)
                    serviceList.shuffle();
            }
        }

        // Update UI
        updateShuffleIndicator(order);

        // Save to preferences
        SharedPreferences sp = getSharedPreferences( "com.li.fayrouze.AudioActivity", MODE_PRIVATE);
        // The mode is stored by enum name under PLAYLIST_MODE in the shared
        // "com.li.fayrouze.AudioActivity" file, which getPlaylistMode reads back with
        // PlayOrder.valueOf. commit writes synchronously before the toast.
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", order.name());
                ed.commit();
            }
        }
        // Options-menu changes pass null and so show no toast. Taps on the indicator boxes pass a
        // message.
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Update repeat indicator.
     * @param mode Repeat mode enum
     */
    void updateRepeatIndicator( RepeatMode mode) {
        // Unknown modes fall back to the repeat-off icon, as OFF does. Nothing happens when the
        // layout lacks the indicator.
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator == null) return;
        switch (mode) {
        case OFF:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            break;
        case ONE_TRACK:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
            break;
        case ALL_TRACKS:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
            break;
        default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            break;
        }
    }

    /**
     * Set the repeat mode and save to preferences and service and playlist.
     * @param mode Repeat mode
     * @param toastText Toast text to display
     */
    private void setRepeatMode( RepeatMode mode, String toastText) {
        // Update service
        if (audioService != null)
            audioService.setRepeatMode( mode);
        // Update playlist
        if (playlist != null)
            playlist.setRepeatMode(mode);
        // Update UI indicator
        updateRepeatIndicator(mode);
        // Save to preferences
        SharedPreferences sp = getSharedPreferences( "com.li.fayrouze.AudioActivity", MODE_PRIVATE);
        // Stored under REPEAT_MODE in the same file as the play order. getRepeatMode reads it back
        // before it ever consults the playlist or the service.
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) showToast(toastText);
    }

    /**
     * Show the play or the pause button. Show pause if playing this playlist.
     * @param playing TRUE if playing, FALSE if not
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playback runs on this screen's playlist. While the
        // service plays another list, play is shown instead, and tapping it moves the service onto
        // this list.
        boolean showPauseButton = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (showPauseButton) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPauseButton) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
    }

    /**
     * Is the cached copy of the given URI on storage?
     * @param uri URI to test
     * @return TRUE if the cached file exists, FALSE if not
     */
    boolean isCachedFile(String uri) {
        // Returns false without a bound cache service or with a null or empty URI. Otherwise it
        // asks the cache service for the local path and checks whether that file exists.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Is current HTML page different from last bad HTML page?
     * @param html HTML to test
     * @return TRUE if HTML is different, FALSE if not
     */
    private boolean differsFromLastBad(String html) {
        // A null URI counts as not differing, so WAIT_DIALOG posts an empty result for it instead
        // of starting a fetch. lastBadHtml starts null and is restored from the saved bundle.
        return html != null
                && !html.equals( lastBadHtml);
    }

    /**
     * Start playing a track.
     * @param index Track number to play, starting with 0.
     */
    private void playTrack(int index) {
        // The activity's list moves to the chosen track first, so the playlist handed to the
        // service below already has this index as its current item.
        if (playlist != null)
            playlist.setCurrentIndex( index);

        // Needs the list adapter set by updateListView, because the item is read from the adapter.
        // Nothing is sent when the item is null or no service is connected.
        AudioItem item = (AudioItem)getListAdapter().getItem( index);
        if (item != null && audioService != null) {
            audioService.setPlaylist( playlist);
            audioService.syncPlaylist();
            // Auto-play is turned off before the play request is sent.
            audioService.setAutoPlay(false);
            // The service supplies its own play action, and the track index travels as an extra.
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra( "com.li.fayrouze.extra.TRACK_INDEX", index);
            startService( intent);
            // Dropping the cached title view makes refreshSeekBar read the now-playing text from
            // the service again, because it sets the title only when titleView is null.
            titleView = null;
            // When the service is not bound yet, a bind is requested with the same intent.
            // bindRequested is set so that onStart does not bind a second time.
            if (!bound) {
                bindRequested = true;
                bindService( intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * onStop unbinds both connections whenever a bind is established or merely requested.
     */
    private ServiceConnection playerConnection = new PlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new Audio72649_CacheServiceConnection(this);

    /**
     * Hand a newly loaded playlist to the audio service, keeping the current track where possible.
     * @param newPlaylist Loaded playlist
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a connected service or a new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Compares against the activity field, which the receiver has just set to
                // newPlaylist. If the service holds that same list, only the state is copied
                // below. A service on a different playlist is left untouched.
                if (!servicePlaylist.isIdenticalTo( playlist)) {
                    if (!servicePlaylist.isSamePlaylist( newPlaylist))
                        return;
                    // Carry the current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame( servicePlaylist.getItem( index), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf( nowPlaying);
                            if (index == -1) index = newPlaylist.indexOfUri( nowPlaying.getUri());
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex( index))
                        newPlaylist.setCurrentIndex( index);
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.setState( audioService.getState());
            }
            audioService.setPlaylist( newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Show a toast with the specified message.
     * @param message Message to show in toast.
     */
    private void showToast(String message) {
        // One Toast is reused, so quick successive messages replace the text on screen instead of
        // queueing separate toasts. Null or empty messages are dropped.
        if (message == null || message.length() == 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Get name of ringtone type (used for toast messages).
     * @param type Ringtone type constant
     * @return String containing Name of the type
     */
    private String getRingtoneTypeName(int type)
    {
        // Only the three RingtoneManager types are accepted, and any other value throws.
        // setRingtone is called only with those three constants.
        String typeName;
        switch (type)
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
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Set total time display.
     * @param time String to set it to
     */
    private void setTotalTime(String time) {
        // The view is looked up once and then cached. Nothing happens when the layout has no
        // total-time view.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText( time);
    }

    /**
     * Set current time display.
     * @param time String to set it to
     */
    final void setCurrentTime(String time) {
        // Shared by the receiver and refreshSeekBar. The view is cached on first use, and nothing
        // happens when the layout lacks it.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText( time);
    }

    /**
     * Set status view text. Stores it in case view is removed.
     * @param text Status text to show in the status text view.
     */
    final void setTrackTitle(String text) {
        // statusText is stored before the view is touched. The text therefore survives when the
        // view is missing or was cleared in onStop, and onSaveInstanceState saves it.
        this.statusText = text;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * Start the process of expanding the playlist.
     */
    final void expandPlaylist() {
        // Unlike requestPlaylistLoad, expansion works from a playlist object. The builder gets
        // path, source, modes and owner but no tracks, and the manager receives the four
        // resource-array ids to fill it.
        Intent intent = new Intent("com.li.fayrouze.Audio72649.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio72649_PlaylistManager.class);

        // Set up the playlist handed to the manager
        Playlist newPlaylist = new PlaylistExpander(this)
                .setPath("Audio72649/playlist_498797_503402_72649")
                .setSource(PlaylistSource.AUTOMATIC)
                .setPlayOrder(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setOwner(getClass().getName())
                .build();
        // The playlist must be in the manager's static slot before the service starts, since the
        // intent carries only ids and the file name. SAVE_AFTER_EXPANDING asks for the result to
        // be stored under the file name that loading uses.
        if (newPlaylist != null) {
            Audio72649_PlaylistManager.setCurrentPlaylist( newPlaylist);
            intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72649_track_files);
            intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72649_track_titles);
            intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72649_track_descriptions);
            intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72649_track_types);
            intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.FILENAME", "Audio72649_playlist.json");
            intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // If the options menu is not built yet, the spinner waits through
            // startProgressPending.
            startRefreshAnimation();
        } else {
            // Without a playlist object the user is told, and the list is redrawn with whatever
            // playlist is already held.
            Toast.makeText( this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView( getListView());
        }
    }

    /**
     * Get current repeat mode.
     * @return Repeat mode.
     */
    final RepeatMode getRepeatMode() {
        // Preferences win. When the preferences object is available, the stored name, or OFF by
        // default, is returned. The playlist and then the service are consulted only when no
        // preferences object comes back. A stored name that is not a RepeatMode constant makes
        // valueOf throw.
        RepeatMode mode = null;
        SharedPreferences sp = getSharedPreferences( "com.li.fayrouze.AudioActivity", MODE_PRIVATE);
        if (sp != null)
            mode = RepeatMode.valueOf( sp.getString( "REPEAT_MODE", RepeatMode.OFF.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.getRepeatMode();
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Get current playlist mode.
     * @return Playlist mode.
     */
    final PlayOrder getPlaylistMode() {
        // Same lookup as getRepeatMode but for the play order, defaulting to SEQUENTIAL and
        // falling back to the playlist, then the service.
        PlayOrder mode = null;
        SharedPreferences sp = getSharedPreferences( "com.li.fayrouze.AudioActivity", MODE_PRIVATE);
        if (sp != null)
            mode = PlayOrder.valueOf( sp.getString( "PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        if (mode == null) {
            if (playlist != null)
                mode = playlist.getPlayOrder();
            else if (audioService != null)
                mode = audioService.getPlayOrder();
            else
                mode = PlayOrder.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Save playlist indices and view position.
     */
    private void savePlayerState() {
        // Records the first visible row and its pixel offset. For example, row 12 scrolled 30 px
        // past the top gives listIndex 12 and listTop -30, which setSelectionFromTop in
        // updateListView restores. An empty list gives 0 for both.
        int listIndex = 0;
        int listTop = 0;
        listIndex = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        listTop = (v == null) ? 0 : v.getTop();

        SharedPreferences lp = getPreferences(MODE_PRIVATE);
        if (lp != null) {
            SharedPreferences.Editor ed = lp.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                ed.putInt("listTop", listTop);
                // The playlist's state name and current index go into the same commit, but only
                // when a playlist exists.
                if (playlist != null) {
                    ed.putString("playerState", playlist.getState().name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Is this type of phone capable of ringtones?
     * @return TRUE if it supports ringtones, FALSE if not
     */
    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE hides the
        // ringtone menu entry and blocks setting a ringtone.
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            hasPhone = true;
        else
            hasPhone = false;
        return hasPhone;
    }

    /**
     * Check if the player is on the same playlist.
     * @return TRUE it it is on the same playlist, FALSE if not
     */
    final boolean isPlayingPlaylist() {
        // True whenever the service holds the same playlist as this screen, whether it is playing,
        // paused or stopped. False with no service or no playlist.
        boolean playing = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist())) playing = true;
        return playing;
    }

    /**
     * Build intent to share show contents.
     * @return Intent that can be started
     */
    @SuppressWarnings("deprecation")
    private Intent buildShareIntent() {
        // Get currently playing text
        String playingText = "";

        // Text is chosen by priority. First comes the service's now-playing text wrapped in
        // listening_to, unless it is empty or the no_track string, plus the item URI when shown.
        // Failing that, this playlist's current item is used. If neither gives text, listening_to
        // with the app title is used.
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                playingText = getString(R.string.listening_to, title);

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.showsUri()) {
                if (playingText.length() > 0) playingText += " ";
                playingText += item.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            playingText = getNowPlayingText(playlist.getCurrentItem());
        }

        if (playingText.length() == 0)
            playingText = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeStyle));

        // A plain-text ACTION_SEND intent, used both by the share action provider and by the share
        // menu item.
        Intent intent = new Intent( Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra( Intent.EXTRA_TEXT, playingText);
        return intent;
    }

    /**
     * Show the spinning activity indicator on the refresh action, or defer it until the action exists.
     */
    private void startRefreshAnimation() {
        // Before onCreateOptionsMenu has set refreshItem, the request is only remembered.
        // onCreateOptionsMenu replays it once the refresh item exists.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Hide activity indicator.
     */
    final void stopRefreshAnimation() {
        // Clears the pending flag even without a menu, so a later onCreateOptionsMenu does not
        // start a spinner for work that has finished.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressPending = false;
    }

    /**
     * Brings the seek bar, time labels, title and buttons in line with the service. Called from
     * onStart, on Playing broadcasts, after playlist loads and after playTrack.
     */
    final void refreshSeekBar() {
        // Set up seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // The lookup above runs on every call because onStop clears the field. Without the view
        // nothing is updated, and a service on another playlist only disables the bar.
        if (seekBar == null) return;
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            return;
        }
        seekBar.setEnabled(true);
        // The max and the total time both come from getDuration(). A position or duration of -1
        // shows 0:00 and progress 0.
        if (audioService.hasTrack()) {
            seekBar.setMax( audioService.getDuration());
            // Only a title view that is not cached yet pulls the now-playing text from the
            // service, so a title set by broadcasts is otherwise kept.
            if (titleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int currentTime = audioService.getCurrentPosition();
            if (currentTime != -1) {
                seekBar.setProgress( currentTime);
                setCurrentTime(TimeFormatter.format( currentTime));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalTime = audioService.getDuration();
            if (totalTime != -1)    {
                setTotalTime(TimeFormatter.format( totalTime));
            } else {
                setTotalTime("0:00");
            }
            // While playing, progressUpdater is posted to run one second later on the seek bar's
            // message queue.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else
            seekBar.setProgress( 0);
        // A fresh SeekListener is attached on each call, and the play and pause buttons follow
        // isPlaying().
        seekBar.setOnSeekBarChangeListener(new SeekListener(this));
        updatePlayPauseButtons(audioService.isPlaying());
    }

    final void requestSavePlaylist() {
        // The playlist goes into the manager's static slot before the service starts, because the
        // SAVE intent carries only the file name.
        Intent intent = new Intent("com.li.fayrouze.Audio72649.PlaylistManager.action.SAVE", null, Audio72649.this, Audio72649_PlaylistManager.class);
        intent.putExtra( "com.li.fayrouze.PlaylistManager.extra.FILENAME", "Audio72649_playlist.json");
        Audio72649_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The tracker is told before the superclass finishes the activity.
        LifecycleTracker.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands this playlist to the service and starts the track at its current index, or at
        // 0 when there is no playlist. Pause and stop go to the service whatever playlist it
        // holds.
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist( playlist);
                audioService.syncPlaylist();
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass());
                int position = 0;
                if (playlist != null)
                    position = playlist.getCurrentIndex();
                intent.putExtra( "com.li.fayrouze.extra.TRACK_INDEX", position);
                intent.putExtra( "com.li.fayrouze.extra.PLAYER_TYPE", 0);
                startService( intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass());
                startService( intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass());
                startService( intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only while it plays this playlist. Otherwise they
            // just move this list's cursor, with a MANUAL advance for next, and redraw the rows.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass());
                startService( intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass());
                startService( intent);
            } else {
                if (playlist != null) {
                    playlist.advance(PlaylistAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // The toggle reads the saved mode, not the playlist's own order, and flips between
            // SEQUENTIAL and SHUFFLE.
            PlayOrder currentMode = getPlaylistMode();
            if (currentMode == PlayOrder.SEQUENTIAL) {
                setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
            // its own toast.
            RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
            case OFF:   setRepeatMode( RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song)); break;
            case ONE_TRACK: setRepeatMode( RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs)); break;
            case ALL_TRACKS:    setRepeatMode( RepeatMode.OFF, getString(R.string.repeat_is_off)); break;
            default: break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected( android.view.MenuItem item) {
        // The menu item id holds the list row, as set in onCreateContextMenu. An id of -1 goes to
        // the superclass, and any other value gets listOffset added to become the playlist index.
        int index = item.getItemId();
        String itemUri;
        if (index == -1)
            return super.onContextItemSelected(item);
        index += listOffset;
        switch (item.getGroupId()) {
            // The allow flags are checked again here, as well as when the menu is built.
            case MENU_RINGTONE_GROUP: {
                if (ringtoneAllowedAudio)
                    setRingtone( index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case MENU_NOTIFICATION_GROUP: {
                if (ringtoneAllowedNotification)
                    setRingtone( index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case MENU_ALARM_GROUP: {
                if (ringtoneAllowedAlarm)
                    setRingtone( index, RingtoneManager.TYPE_ALARM);
                break;
            }
            case MENU_SHARE_GROUP: {
                // Sharing one row uses the same text builder as the now-playing line, falling back
                // to listening_to with the app title. ACTION_SEND is started only when text was
                // built.
                Intent intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem menuItem = playlist.getItem( index);
                        if (menuItem != null) {
                            String playingText = "";
                            playingText = getNowPlayingText( menuItem);

                            if (playingText.length() == 0)
                                playingText = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeStyle));

                            intent = new Intent( Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra( Intent.EXTRA_TEXT, playingText);
                        } else
                            Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (intent != null) startActivity( intent);
                }
                break;
            }
            // Only records the item and shows WAIT_DIALOG. onPrepareDialog starts the actual fetch
            // from pendingItem.
            case MENU_TRACK_INFO_GROUP: {
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem( index);
                    if (menuItem != null) {
                        menuItem.getType().isLiveStream();
                        pendingItem = menuItem;
                        showDialog(WAIT_DIALOG);
                    }
                }
                break;
            }
            // Cacheable items that are not live streams download through the bound cache service
            // when it is connected, or through a DOWNLOAD intent otherwise. This group asks for
            // autoplay, through the third argument or the AUTOPLAY extra.
            case MENU_DOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem( index);
                    if (menuItem != null && menuItem.isCacheable() && !menuItem.getType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload( menuItem.getUri(), false, true);
                        } else {
                            Intent intent = new Intent( "com.li.fayrouze.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra( "com.li.fayrouze.extra.FROM_URI", menuItem.getUri());
                            intent.putExtra( "com.li.fayrouze.extra.AUTOPLAY", true);
                            startService( intent);
                        }
                    }
                }
                break;
            }
            // Same as the download group, but with autoplay off on both paths.
            case MENU_DOWNLOAD_ONLY_GROUP: {
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem( index);
                    if (menuItem != null && menuItem.isCacheable() && !menuItem.getType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload( menuItem.getUri(), false, false);
                        } else {
                            Intent intent = new Intent( "com.li.fayrouze.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra( "com.li.fayrouze.extra.FROM_URI", menuItem.getUri());
                            intent.putExtra( "com.li.fayrouze.extra.AUTOPLAY", false);
                            startService( intent);
                        }
                    }
                }
                break;
            }
            // Cancels a running download for the row's URI. Needs a connected cache service.
            case MENU_CACHE_GROUP: {
                if (playlist != null && cacheService != null) {
                    AudioItem menuItem = playlist.getItem( index);
                    if (menuItem != null)
                        cacheService.cancelDownload( menuItem.getUri());
                }
                break;
            }
            // Both play groups start the chosen track the same way through playTrack.
            case MENU_PLAY_GROUP: {
                playTrack( index);
                break;
            }
            case MENU_PLAY_FREE_GROUP: {
                playTrack( index);
                break;
            }
            // Pause and stop act only when this row is the current track of the playlist the
            // service holds. The service is resynced and auto-play is switched off before the
            // intent is sent.
            case MENU_PAUSE_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist( audioService.getPlaylist())
                            && playlist.isCurrentIndex( index);
                    if (isCurrentTrack) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case MENU_STOP_GROUP: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist( audioService.getPlaylist())
                            && playlist.isCurrentIndex( index);
                    if (isCurrentTrack) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // For the current track, playback is first rewound to 0. In either case the cache
            // service records a size of 0 for the track's URI, and the rows are redrawn. Without a
            // cache service, only the rewind of a current track happens.
            case MENU_CACHE_TRACK_GROUP: {
                boolean updateView = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSamePlaylist( audioService.getPlaylist())
                            && playlist.isCurrentIndex( index);
                    if (isCurrentTrack) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            itemUri = playlist.getTrackUri( index);
                            cacheService.setItemSize( itemUri, 0);
                        }
                        updateView = true;
                    } else if (cacheService != null) {
                        itemUri = playlist.getTrackUri( index);
                        cacheService.setItemSize( itemUri, 0);
                        updateView = true;
                    }
                }
                if (updateView) {
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                break;
            }
            // Deletes the cached copy through the bound cache service, or with a DELETE intent
            // when none is connected.
            case MENU_UNDOWNLOAD_GROUP: {
                if (playlist != null) {
                    AudioItem menuItem = playlist.getItem( index);
                    if (menuItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem( menuItem.getUri());
                        } else {
                            Intent intent = new Intent( "com.li.fayrouze.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra( "com.li.fayrouze.extra.FROM_URI", menuItem.getUri());
                            startService( intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when a check above skipped the
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle data) {
        super.onCreate(data);
        setContentView( R.layout.audio_list);
        // Inflate music controls layout
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls);
        // The stub is replaced by the music controls layout. NO_ID as the inflated id keeps the
        // inflated root's own id, so lookups by id still work. If inflation yields nothing, the
        // stub is hidden.
        if (stub != null) {
            stub.setLayoutResource( R.layout.music_controls);
            stub.setInflatedId( View.NO_ID);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
            else {
                TextView titleView = (TextView)v.findViewById(R.id.track_title);
                if (titleView != null)
                    try {
                        // A color that fails to parse leaves the layout's own text color.
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
            }
        }

        // Set up controls
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Each control is wired to onClick only when the layout has it.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        View stopButton = findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null)
            shuffleBox.setOnClickListener(this);

        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null)
            repeatBox.setOnClickListener(this);

        // Resolved once per instance, and the later action-bar theming calls reuse this index.
        if (themeStyle == -1) themeStyle = ThemeUtils.getThemeStyle(this);

        // Set up actionbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean hasHomeAsUp = homeAsUpHelper.shouldUseHomeAsUp(this, "classic");
            ThemeUtils.setupActionBar(actionBar, false, hasHomeAsUp);
            ThemeUtils.applyActionBarTheme(this, actionBar, themeStyle);
        }

        // Set up list
        ListView listView = getListView();
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu( listView);

        // Show background image
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.loadDrawable(backgroundImage, getResources(), R.drawable.audio72649_background_image);
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null)
            frosting.setBackgroundColor(2134061875);

        boolean justGotInfoPending = false;
        // On recreation, the bundle restores the track-info fields, the pending info item, the
        // title and the spinner flags, under the keys that onSaveInstanceState wrote.
        if (data != null) {
            showingTrackInfo = data.getBoolean("ShowingTrackInfo");
            lastBadHtml = data.getString("LastBad7Html");
            pendingItem = (AudioItem)data.getParcelable( "GettingTrackInfo");
            // A pending info item means a fetch was cut off by recreation. It forces the playlist
            // load below to use a maximum age of 0.
            if (pendingItem != null) justGotInfoPending = true;
            trackInfoTitle = data.getString("TrackInfoTitle");
            trackInfoAlbum = data.getString("TrackInfoAlbum");
            trackInfoArtist = data.getString("TrackInfoArtist");
            trackInfoYear = data.getString("TrackInfoYear");
            trackInfoShoutcast = data.getString("TrackInfoShoutcast");
            trackInfoDescription = data.getString("TrackInfoDescription");
            trackInfoScrollY = data.getInt("TrackInfoScrollY", 0);
            statusText = data.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressPending = data.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = data.getBoolean("NeedRefreshAction");
            playlistExpandable = data.getBoolean("PlaylistIsExpandable");
        }
        // Auto-play in updateListView is armed only for a fresh start, not after recreation.
        firstLoad = data == null;

        // The manager is idle, so this screen decides. Expandable playlists are requested from the
        // manager and arrive through the receiver; others are built directly and shown at once.
        if (! Audio72649_PlaylistManager.isLoadingOrExpanding( this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio72649_track_types, R.array.Audio72649_track_files);

            // Maximum playlist age: one day in milliseconds
            long maxPlaylistUpdateAge = 24*60*60*1000;

            if (playlistExpandable) {
                needRefreshAction = true;
                // While track info is showing or pending, the maximum age drops from one day
                // (86,400,000 ms) to 0.
                if (showingTrackInfo || justGotInfoPending)
                    maxPlaylistUpdateAge = 0;
                requestPlaylistLoad( maxPlaylistUpdateAge);
            } else {
                // The non-expandable list is built straight from the four resource arrays, using
                // the saved shuffle and repeat modes.
                playlist = new PlaylistExpander(this)
                        .setPath("Audio72649/playlist_498797_503402_72649")
                        .setTracks(this, R.array.Audio72649_track_files, R.array.Audio72649_track_titles,
                                R.array.Audio72649_track_descriptions, R.array.Audio72649_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlayOrder(getPlaylistMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                updateListView( listView);
            }
        } else {
            // A load or expand is already running, and its result is left to the receiver. A fresh
            // instance still needs the expandability flag for the refresh action, and a running
            // expansion gets the spinner.
            if (data == null) {
                // If the playlist is being loaded or expanded, update UI to indicate expandability
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio72649_track_types, R.array.Audio72649_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio72649_PlaylistManager.isExpanding( this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));
        StatsTracker.trackScreen(this);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The cast relies on the menu coming from the registered ListView, an AdapterView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Entries are added with the list row as their id, not the playlist index, and
        // onContextItemSelected adds listOffset back. Rows outside the playlist get no entries.
        int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex( index) ) {
            AudioItem item = playlist.getItem( index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add( MENU_TRACK_INFO_GROUP, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio. Notification and alarm entries do not.
            if (ringtoneAllowedAudio && hasPhoneRadio()) {
                menu.add( MENU_RINGTONE_GROUP, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (ringtoneAllowedNotification) {
                menu.add( MENU_NOTIFICATION_GROUP, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (ringtoneAllowedAlarm) {
                menu.add( MENU_ALARM_GROUP, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add( MENU_SHARE_GROUP, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The managed-dialog system calls this once per id and calls onPrepareDialog on each
        // showDialog. The track-info layout is kept in trackInfoView so that onPrepareDialog and
        // onSaveInstanceState can reach its fields.
        Dialog dialog;
        switch (id) {
        case ABOUT_DIALOG:
            dialog = AboutDialogBuilder.createAboutDialog( this);
            break;
        case TRACK_INFO_DIALOG:
            LayoutInflater factory = LayoutInflater.from(this);
            View layout = factory.inflate(R.layout.audio_track_info, null);
            trackInfoView = layout;
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(layout)
                    .setPositiveButton(android.R.string.ok, new DialogClickListener(this))
                    .setOnCancelListener(new DialogCancelListener(this))
                    .create();
            break;
        case WAIT_DIALOG:
            ProgressDialog pDialog = new ProgressDialog(this);
            dialog = pDialog;
            pDialog.setMessage( getString(R.string.getting_track_info));
            pDialog.setIndeterminate(true);
            pDialog.setOnCancelListener( new CancelTaskListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getSupportMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider gets an intent built now, so its text reflects the track at the time
        // the menu is created. Without share permission, the item is removed.
        if (shareActionAllowed) {
            MenuItem mItem = menu.findItem(R.id.share);
            if (mItem != null) {
                ShareActionProvider sap = (ShareActionProvider)mItem.getActionProvider();
                if (sap != null) {
                    sap.setShareHistoryFileName("share_history.xml");
                    Intent intent = buildShareIntent();
                    sap.setShareIntent(intent);
                }
            }
        } else
            menu.removeItem(R.id.share);
        mi.inflate(R.menu.default_options_menu, menu);

        // The refresh item exists only for expandable playlists. Keeping its handle lets a
        // deferred spinner start here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();

        // A running info fetch is cancelled with interruption allowed, and the references to the
        // item and the service are dropped.
        if (pendingTask != null) {
            pendingTask.cancel( true);
            pendingTask = null;
        }

        pendingItem = null;

        audioService = null;

        // Both drawables are cleared, so the image view no longer references the loaded
        // background.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Taps map to a playlist index the same way the context menu does, and a negative result
        // is ignored.
        int playlistIndex = position + listOffset;
        if (playlistIndex >= 0)
            playTrack(playlistIndex);
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // itemHandled decides whether the item stops here. Cases that leave it false go on to
        // ThemeUtils.handleOptionsItem and then the superclass.
        boolean itemHandled = false;
        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            itemHandled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expansion so updateListView can restore it when
            // the new list arrives.
            savePlayerState();
            expandPlaylist();
            itemHandled = true;
            break;

        case R.id.share:
            Intent intent = buildShareIntent();
            startActivity( intent);
            itemHandled = true;
            break;

        // Shuffle items change the mode without a toast and leave itemHandled false.
        case R.id.shuffle_mode_on:
            setShuffleMode(PlayOrder.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
            break;

        // Repeat items act only when a playlist is present.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode( RepeatMode.OFF, null);
                itemHandled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode( RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode( RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
            break;

         case R.id.goto_current_track:
            Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
            break;

        }

        if (itemHandled || ThemeUtils.handleOptionsItem(this, item)) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // Scroll position and playlist state are written on every pause, and configChanging is
        // reset here.
        savePlayerState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // The track-info fields are filled only while showingTrackInfo is set and the dialog's
            // view exists.
            if (!showingTrackInfo) return;
            if (trackInfoView == null) {
                return;
            }

            TextView tv;

            // Show information
            tv = (TextView)trackInfoView.findViewById(R.id.title_text);
            // A missing or empty title shows the track_has_no_title string.
            if (tv != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    tv.setText(trackInfoTitle);
                else
                    tv.setText(getString(R.string.track_has_no_title));
            }
            // Each optional section shows its heading, divider and text together when the text is
            // non-empty, and hides all three otherwise. After fillTrackInfo, artist, album and
            // year are empty, so those sections hide.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The scroll view is adjusted through a posted runnable, which runs on a later
                    // pass of the UI loop rather than inline.
                    final ScrollView ssv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (ssv != null) {
                        ssv.post(new ScrollRunnable(this, ssv));
                    }
                }
            } else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (tv != null) tv.setVisibility(View.GONE);
            }
        } else if (id == WAIT_DIALOG) {
            // Picks the fetch for the pending item. Live streams fetch their HTML unless the URI
            // matches lastBadHtml, in which case an empty result is posted at once. Other items
            // load metadata from an asset descriptor or from their URI.
            AudioItem item = pendingItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    // Get stream headers
                    if (differsFromLastBad(item.getUri())) {
                        pendingItem = item;
                        TrackLoadListener listener = new TrackLoadListener( this, item);
                        HtmlFetchTask streamTask = new HtmlFetchTask(listener);
                        pendingTask = streamTask;
                        streamTask.execute(item.getUri());
                    } else {
                        // Already known to give no headers
                        postTrackInfo( item, LoadResult.empty());
                    }
                } else {
                    // Get metadata
                    pendingItem = item;
                    MetadataLoadHandler listener = new MetadataLoadHandler( this, item);
                    // Asset items need an open AssetFileDescriptor. If openFd fails, the pending
                    // state is cleared and ShowTrackRunnable is posted for the item instead.
                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader( listener);
                        pendingTask = task;
                        try {
                            String key = item.getUri();
                            // Asset keys are relative to the playlist folder. Example: folder
                            // "audio" and URI "t1.mp3" open "audio/t1.mp3". A null or empty folder
                            // uses the URI as is, as does a playlist still loading.
                            String dir = playlist != null ? playlist.getFolder() : null;
                            if (dir != null && !"".equals( dir))
                                key = dir + "/" + key;
                            AssetManager assets = getAssets();
                            AssetFileDescriptor afd = assets.openFd( key);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null)
                                handler.post(new ShowTrackRunnable(this, item));
                        }
                    } else {
                        // Items that are not assets pass their URI string to FileInfoTask.
                        FileInfoTask task = new FileInfoTask(listener);
                        pendingTask = task;
                        String realUri = item.getUri();
                        task.execute(realUri);
                    }
                }
            } else if (handler != null) {
                // Report that there is no item
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu is shown, the submenu entry matching the saved play order and repeat
        // mode is checked. An unknown repeat mode checks the off entry.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem target = null;
                if (getPlaylistMode() == PlayOrder.SEQUENTIAL)
                    target = sub.findItem(R.id.shuffle_mode_off);
                else
                    target = sub.findItem(R.id.shuffle_mode_on);
                if (target != null) target.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                MenuItem target = null;
                RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                case OFF:   target = sub.findItem(R.id.repeat_mode_off); break;
                case ONE_TRACK: target = sub.findItem(R.id.repeat_mode_single); break;
                case ALL_TRACKS:    target = sub.findItem(R.id.repeat_mode_all); break;
                default: target = sub.findItem(R.id.repeat_mode_off); break;
                }
                if (target != null) target.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on return. An EXPANDED status re-runs expansion,
        // SAVED reloads with a one-day maximum age, and any other status does nothing.
        super.onRestart();

        // Reload or expand an expandable playlist
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Audio72649_PlaylistManager.getStatus( this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                // Maximum playlist age: one day in milliseconds
                requestPlaylistLoad( 24*60*60*1000);
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
        super.onRestoreInstanceState (savedInstanceState);

        // Applied to the list view in onResume
        listState = savedInstanceState.getParcelable( "listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list state restored from the bundle is applied once, then dropped so a later resume
        // does not reapply it.
        if (listState != null) {
            getListView().onRestoreInstanceState( listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // configChanging is set only when the instance is being retained across a configuration
        // change.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle data) {
        super.onSaveInstanceState(data);
        // These keys must match the ones read by onCreate and onRestoreInstanceState.
        listState = getListView().onSaveInstanceState();
        data.putParcelable( "listState", listState);
        if (pendingItem != null)
            data.putParcelable( "GettingTrackInfo", pendingItem);
        data.putString("LastBad7Html", lastBadHtml);
        data.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while the dialog shows.
        // Otherwise no offset is written, and onCreate then reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                data.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        data.putString("TrackInfoTitle", trackInfoTitle);
        data.putString("TrackInfoAlbum", trackInfoAlbum);
        data.putString("TrackInfoArtist", trackInfoArtist);
        data.putString("TrackInfoYear", trackInfoYear);
        data.putString("TrackInfoShoutcast", trackInfoShoutcast);
        data.putString("TrackInfoDescription", trackInfoDescription);
        data.putBoolean("StartProgressWhenActionReady", startProgressPending);
        data.putBoolean("NeedRefreshAction", needRefreshAction);
        data.putBoolean("PlaylistIsExpandable", playlistExpandable);
        data.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ThemeUtils.updateActionBarTheme(getSupportActionBar(), themeStyle);

        // playerType is refreshed from the preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first is still connecting, and playTrack
        // may already have set it.
        if (!bound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.li.fayrouze.audio.action.START", null, this, AudioService.class);
            intent.putExtra( "com.li.fayrouze.extra.PLAYER_TYPE", 0);
            bindService( intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService( new Intent("com.li.fayrouze.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which onStop ensures, so each
        // start after a stop registers fresh receivers.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.li.fayrouze.broadcast.STATE_CHANGED");
            filter.addAction( "com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction( "com.li.fayrouze.broadcast.POSITION_CHANGED");
            filter.addAction( "com.li.fayrouze.broadcast.TRACK_CHANGED");
            filter.addAction( "com.li.fayrouze.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver( this);
            if (audioServiceReceiver != null)
                registerReceiver( audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.li.fayrouze.SetRingtoneService.RINGTONE_SET");
            filter.addAction( "com.li.fayrouze.SetRingtoneService.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver( this);
            if (ringtoneReceiver != null)
                registerReceiver( ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter( "com.li.fayrouze.Audio72649.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction( "com.li.fayrouze.Audio72649.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction( "com.li.fayrouze.Audio72649.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction( "com.li.fayrouze.Audio72649.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction( "com.li.fayrouze.Audio72649.PlaylistManager.broadcast.ERROR");
            filter.addCategory( Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver( this);
            if (playlistManagerReceiver != null)
                registerReceiver( playlistManagerReceiver, filter);
        }

        // When no service is connected yet, this only finds the seek bar and disables it.
        refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable
                && !Audio72649_PlaylistManager.isSavingOrExpanding( this)) {
            requestSavePlaylist();
        }

        if (syncTask != null) {
            // A running cache sync is cancelled with interruption allowed.
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (bound || bindRequested) {
            unbindService( playerConnection);
            bound = false;
            bindRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService( cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver( audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver( ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver( playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so that refreshSeekBar and setTrackTitle look them up again.
        // The spinner stops and its pending flag is cleared.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        LifecycleTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
