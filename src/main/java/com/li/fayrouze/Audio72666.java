/*
 * Shows a list of audio tracks with play, pause, stop, previous and next controls, shuffle and
 * repeat toggles, and a per-row context menu for ringtones, sharing, track info and the download
 * cache. In onStart the activity binds to AudioService and AudioCacheService through two
 * connection objects built with this activity, and registers three broadcast receivers; onStop
 * undoes all of it. The playlist comes from one of two places. If the resource arrays mark it
 * expandable, it is loaded from a JSON file by Audio72666_PlaylistManager, or expanded and saved
 * when loading fails. Otherwise it is built directly from those arrays. Shuffle and repeat choices
 * are stored in shared preferences and stamped onto every playlist the activity takes in. Track
 * info is fetched by a background task started from onPrepareDialog, and its result comes back
 * through postTrackInfo.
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
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

/**
 * Many fields are package-private because helper objects built with this activity (connections,
 * runnables, listeners, callbacks) read or write them. The UI state is spread over audioService,
 * playlist, cacheService and the cached view fields. Most methods null-check these, because each
 * may be missing at any point in the lifecycle.
 */
public class Audio72666 extends SherlockListActivity implements
        View.OnClickListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio72666 activity;

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the five player broadcasts and unregistered in onStop, so it only
     * updates the screen while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        final Audio72666 activity;

        public AudioServiceReceiver(Audio72666 audioActivity) {
            activity = audioActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // When the service is unbound, the playlist is null, or the service is on another
            // playlist, every broadcast is dropped here. Playback of another screen's playlist
            // therefore never moves this screen's seek bar or title.
            String action = intent.getAction();
            if (!activity.isPlayingPlaylist()) {
                return;
            }
            if ("com.li.fayrouze.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent
                        .getStringExtra("com.li.fayrouze.extra.STATE");
                intent.getIntExtra("com.li.fayrouze.extra.PLAYER_TYPE", 0);

                // Enum.valueOf needs the exact constant name. A missing extra or an unknown name
                // throws here, before any UI is touched.
                PlaybackState state = PlaybackState.valueOf(stateExtra);
                switch (state) {

                // A new track is starting. The title comes from the service, the pause button is
                // shown, and the seek bar is reset to zero before the track's duration is known.
                case Preparing:
                    if (activity.audioService != null) {
                        activity.setTrackTitle(
                                activity.audioService.getNowPlayingText());
                    }

                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlink();

                    if (activity.seekBar != null) {
                        activity.seekBar.setProgress(0);
                    }

                    activity.setCurrentTime("0:00");
                    break;

                // refreshSeekBar reads the duration and position from the service and, while
                // playing, schedules progressUpdater.
                case Playing:
                    activity.refreshSeekBar();
                    activity.updatePlayPauseButtons(true);
                    activity.stopTimeBlink();
                    break;

                // While paused, progressIndicator blinks the current-time label; Playing,
                // Preparing and Stopped each call stopTimeBlink to end it.
                case Paused:
                    activity.updatePlayPauseButtons(false);
                    activity.startTimeBlink();
                    break;

                // Once stopped, the title is blanked. If it already shows the no_track
                // placeholder, it is left alone so the placeholder stays visible.
                case Stopped:
                    activity.resetSeekBar();
                    activity.updatePlayPauseButtons(false);
                    activity.stopTimeBlink();
                    if (activity.statusText != null
                            && !activity.statusText.equals(activity
                                    .getString(R.string.no_track))) {
                        activity.setTrackTitle("");
                    }
                    break;

                default:
                    break;
                }
                // Any state change redraws the list, so row-level markers follow the new state.
                // The cast assumes the adapter is a BaseAdapter, which PlaylistAdapter from
                // bindListAdapter must be.
                BaseAdapter adapter = (BaseAdapter) activity
                        .getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.li.fayrouze.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar maximum, which refreshSeekBar
                // sets from audioService.getDuration(). A missing extra moves the bar to 0.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.li.fayrouze.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(TimeFormatter
                            .format(position));
                }
            } else if ("com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track placeholder. For example, with the
                // service Stopped, text "X" and statusText "Song", the title becomes "". If
                // statusText were already the placeholder, "X" would be shown instead.
                String nowPlaying = intent
                        .getStringExtra("com.li.fayrouze.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = activity.getString(R.string.no_track);
                }
                else if (activity.audioService != null
                        && (activity.audioService.getState() == PlaybackState.Stopped)) {
                    if ((activity.statusText != null)
                            && (!activity.statusText.equals(activity
                                    .getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                }
                activity.setTrackTitle(nowPlaying);
            } else if ("com.li.fayrouze.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.li.fayrouze.broadcast.ERROR".equals(action)) {
                // A null message leaves the current title unchanged.
                String message = intent
                        .getStringExtra("com.li.fayrouze.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the five PlaylistManager broadcasts. It moves the playlist held by
     * the manager's static holder into the activity and, where it applies, into the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio72666 activity;

        public PlaylistManagerReceiver(Audio72666 audioActivity) {
            activity = audioActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag is worked out before activity.playlist is replaced, so it compares the
                // service with the old playlist. It is true when the service has no playlist or is
                // already playing the one being replaced.
                boolean updateService = (activity.audioService != null && (activity.audioService
                        .getPlaylist() == null || activity.audioService
                        .getPlaylist().isSamePlaylist(activity.playlist)));
                // The stored modes are read before the swap and applied to the loaded playlist, so
                // the preferences win over whatever modes the file carried.
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder playOrder = activity.getShuffleMode();
                // A null here leaves the list, the service and the file untouched.
                Playlist newPlaylist = Audio72666_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);
                    // updateServicePlaylist can return without pushing anything, for example when
                    // the service holds an unrelated playlist. The updateService check below then
                    // pushes the new playlist anyway when the service was on the old one.
                    activity
                            .updateServicePlaylist(activity.playlist);
                    activity.bindListAdapter(activity.getListView());
                    activity.refreshIndicators();
                    // Writes the playlist back to the same JSON file, now carrying the modes
                    // applied above.
                    activity.savePlaylist();
                    if (updateService) {
                        activity.audioService
                                .setPlaylist(activity.playlist);
                        activity.audioService.syncPlaylist();
                    }
                    // After a reload, the seek bar is rebuilt. If the service is paused on this
                    // playlist, the time label starts blinking again, because the receiver only
                    // blinks on a Paused broadcast.
                    activity.refreshSeekBar();
                    if (activity.audioService != null
                            && activity.isPlayingPlaylist()) {
                        if (activity.audioService.getState() == PlaybackState.Paused) {
                            activity.startTimeBlink();
                        }
                    }
                }
            } else if ("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from the resource arrays. That
                // later arrives here as PLAYLIST_EXPANDED.
                activity.expandPlaylist();
            } else if ("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without savePlaylist, since the expand
                // intent already asked the manager to save after expanding. The seek bar is not
                // refreshed here either.
                boolean updateService = (activity.audioService != null && (activity.audioService
                        .getPlaylist() == null || activity.audioService
                        .getPlaylist().isSamePlaylist(activity.playlist)));
                RepeatMode repeatMode = activity.getRepeatMode();
                PlayOrder playOrder = activity.getShuffleMode();
                Playlist newPlaylist = Audio72666_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlayOrder(playOrder);
                    activity
                            .updateServicePlaylist(activity.playlist);
                    activity.bindListAdapter(activity.getListView());
                    activity.refreshIndicators();
                    if (updateService) {
                        activity.audioService
                                .setPlaylist(activity.playlist);
                        activity.audioService.syncPlaylist();
                    }
                }

                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist is cleared either way.
                activity.hideRefreshProgress();
            } else if ("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect: it clears the refresh spinner. A missing
                // status is ignored, and an unknown name throws in valueOf.
                String statusString = intent
                        .getStringExtra("com.li.fayrouze.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for ACTION_RINGTONE_SET and ACTION_ERROR, the two actions below.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio72666 activity;

        public SetRingtoneReceiver(Audio72666 audioActivity) {
            activity = audioActivity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Action strings and extra keys shared with SetRingtoneService. setRingtone fills the three
     * extras, and onStart filters on the two actions.
     */
    static final String ACTION_ERROR = "com.li.fayrouze.SetRingtoneService.ERROR";
    static final String ACTION_RINGTONE_SET = "com.li.fayrouze.SetRingtoneService.RINGTONE_SET";

    static final String AUDIO_ITEM_EXTRA = "com.li.fayrouze.SetRingtoneService.AUDIO_ITEM";

    static final String AUDIO_FOLDER_EXTRA = "com.li.fayrouze.SetRingtoneService.AUDIO_FOLDER";

    static final String RINGTONE_TYPE_EXTRA = "com.li.fayrouze.SetRingtoneService.RINGTONE_TYPE";

    private static boolean debugFlag = true;
    /**
     * Static, so one helper serves every instance; onCreate asks it whether the action bar shows
     * the home-as-up arrow.
     */
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();
    /**
     * Cancelled and dropped in onStop.
     */
    CacheRefreshTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The track info fields are filled by applyTrackInfo, shown by onPrepareDialog, and written to
     * and read from the instance-state bundle. This lets the info dialog survive recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The task currently fetching track info. onDestroy cancels it, and postTrackInfo clears it
     * once a result is posted.
     */
    InfoTask infoTask;
    /**
     * The row item whose info is being fetched, set by context action 6. It is parceled in
     * onSaveInstanceState, so onCreate can tell that a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The last live-stream uri whose info page gave no usable result. isNewBadHtml compares
     * against it, so that uri is not fetched again. Being volatile, a write from another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Chooses between loading and expanding the playlist through the manager and building it
     * straight from resources. It also gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. bindListAdapter consumes it once, so
     * auto-play of track 0 happens at most once per fresh launch.
     */
    boolean needsInitialLoad;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * List scroll state from onRestoreInstanceState. onResume applies it once and then drops it.
     */
    private Parcelable listState;
    /**
     * The refresh action item. It is null until the options menu is built, and stays null when the
     * refresh item is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed. onCreateOptionsMenu replays it,
     * and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to every list position to get a playlist index, both when the context menu is built
     * and when an item is chosen.
     */
    private int listOffset;
    /**
     * -1 means no theme has been resolved yet; onCreate looks it up once.
     */
    int themeId = -1;
    Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so quick repeated toggles replace its text instead of queueing several
     * toasts.
     */
    private Toast statusToast = null;

    /**
     * bindRequested is set whenever bindService is called for the player. It stops onStart and
     * playTrack from binding twice. onStop clears both flags, so the next onStart binds again.
     */
    boolean serviceConnected = false;
    private boolean bindRequested = false;

    /**
     * Null until the connection provides it, and cleared in onDestroy. Almost every control path
     * checks it first.
     */
    AudioService audioService;

    CacheBackend resolveTask;
    boolean cacheBound;
    AudioCacheService cacheService;

    /**
     * Gates for the context menu entries and the share action. They are checked both when the menu
     * is built and when an entry is chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private Audio72666.SetRingtoneReceiver ringtoneReceiver;
    private Audio72666.AudioServiceReceiver audioServiceReceiver;
    boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The display rotation read at the end of onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Shuffle and repeat modes live in this named preferences file. The list scroll position and
     * track state go to the activity's own getPreferences file instead, so the two sets are stored
     * separately.
     */
    private static final String PREFERENCES_NAME = "com.li.fayrouze.AudioActivity";
    private static final String LIST_INDEX_PREFERENCE = "listIndex";
    private static final String LIST_TOP_PREFERENCE = "listTop";
    private static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";

    /**
     * Passed to PlaylistExpander.setPath in both expandPlaylist and onCreate.
     */
    private static final String PLAYLIST_PATH = "Audio72666/playlist_498797_503402_72666";

    /**
     * View references are looked up lazily. onStop clears seekBar and trackTitleView so they are
     * found again after a restart.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle. It is compared with the no_track placeholder by the
     * receiver, and saved across recreation.
     */
    String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageView backgroundImage;

    /**
     * Builds the title text used in the share text and by setRingtone callers. A title "Song" with
     * artist "A" and year "1970" but no album gives "Song (A, 1970)". With none of the three, it stays
     * "Song". If showsUri() holds, the uri is appended after a space. With no title, the uri is used, and with
     * neither, the empty string. The result always goes through listening_to.
     */
    private String describeTrack(AudioItem audioItem) {
        String artist,
        album,
        year,
        titleInfo;
        if (audioItem != null) {
            titleInfo = audioItem.getTitle();
            if (titleInfo != null && titleInfo.length() > 0) {
                artist = audioItem.getArtist();
                album = audioItem.getAlbum();
                year = audioItem.getYear();
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Only the parts that are present go into the parentheses, separated by ", ". For
                // example, album "B" and year "1970" without an artist give "Song (B, 1970)".
                if (hasArtist || hasAlbum || hasYear) {
                    String parens = titleInfo + " (";
                    if (hasArtist) {
                        parens = parens + artist;
                        if (hasAlbum)
                            parens += ", " + album;
                        if (hasYear)
                            parens += ", " + year;
                    } else if (hasAlbum) {
                        parens = parens + album;
                        if (hasYear)
                            parens += ", " + year;
                    } else if (hasYear)
                        parens = parens + year;
                    titleInfo = parens + ")";
                }

                // Here titleInfo is never empty, so the separator is always a space: "Song" with
                // uri u becomes "Song u".
                if (audioItem.showsUri())
                    titleInfo = titleInfo
                            + (titleInfo.length() > 0 ? " " : "")
                            + audioItem.getUri();
            } else if ((titleInfo = audioItem.getUri()) != null
                    && titleInfo.length() > 0)
                titleInfo = audioItem.getUri();
            else
                titleInfo = "";
        } else {
            titleInfo = "";
        }
        return getString(R.string.listening_to, titleInfo);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, item
     * present, not a live stream, and a phone radio for ringtones. The first failure shows its own
     * toast. Only when all pass does SetRingtoneService get the item, the playlist folder and the
     * RingtoneManager type. typeLabel throws for any other type, so only the three RingtoneManager
     * constants may be passed.
     */
    private void setRingtone(int rowNumber, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(rowNumber)) {
                    audioItem = playlist.getItem(rowNumber);
                    if (audioItem != null) {
                        if (audioItem.getType().isLiveStream()) {
                            String message = getString(R.string.unable_to_set_live_stream,
                                    typeLabel(ringtoneType));
                            Toast.makeText(this, message, Toast.LENGTH_LONG)
                                    .show();
                        } else if (!hasTelephony()
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(Audio72666.AUDIO_ITEM_EXTRA,
                                    audioItem);
                            intent.putExtra(Audio72666.AUDIO_FOLDER_EXTRA,
                                    playlist.getFolder());
                            intent.putExtra(Audio72666.RINGTONE_TYPE_EXTRA,
                                    ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing freshness as the maximum age in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long freshness) {
        Intent intent = new Intent(
                "com.li.fayrouze.Audio72666.PlaylistManager.action.LOAD",
                null, this, Audio72666_PlaylistManager.class);
        intent.putExtra(
                "com.li.fayrouze.PlaylistManager.extra.FILENAME",
                "Audio72666_playlist.json");
        intent.putExtra(
                "com.li.fayrouze.PlaylistManager.extra.MAX_AGE_MILLISECS",
                freshness);
        startService(intent);
    }

    /**
     * Both connections are built with this activity, so they can reach its service fields and
     * flags.
     */
    private ServiceConnection serviceConnection = new Audio72666_PlayerServiceConnection(
            this);

    private ServiceConnection cacheServiceConnection = new Audio72666_CacheServiceConnection(
            this);

    /**
     * The adapter is created once. Later calls only swap the playlist into it, so the ListView
     * keeps its adapter across reloads.
     */
    void bindListAdapter(ListView listView) {
        if (listView != null) {

            if (getListAdapter() == null)
                setListAdapter(new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio72666));
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Restores the scroll spot written by saveListPosition on every bind, including after
            // a reload.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt(LIST_INDEX_PREFERENCE, 0);
                int listTop = settings.getInt(LIST_TOP_PREFERENCE, 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            // Runs only on a fresh launch, and only once the playlist and the service are both
            // there. If the service is playing anything, or is paused on a different playlist,
            // playback restarts at track 0. A service paused on this same playlist is left alone.
            if (needsInitialLoad && playlist != null && audioService != null) {
                boolean matchesServicePlaylist = playlist.isSamePlaylist(audioService
                        .getPlaylist());

                if (audioService.isPlaying()
                        || (audioService.isPaused() && !matchesServicePlaylist))
                    playTrack(0);
                needsInitialLoad = false;
            }
        }
    }

    // Fills the track info fields from the stream metadata, if any.
    void applyTrackInfo(AudioItem audioItem, LoadResult loadResult) {
        // audioItem must be non-null, because both branches read its title. Any result other than
        // LoadResult.empty() adds the listener and bitrate lines.
        if (loadResult != null && loadResult != LoadResult.empty()) {
            // Uses the platform line separator, so every line of the info text breaks the same
            // way.
            String newline = System.getProperty("line.separator");
            // With a non-empty song title, the title is followed by a blank line and then the song title.
            if (loadResult.getSongTitle().length() > 0)
                trackInfoTitle = audioItem.getTitle() + newline + newline
                        + loadResult.getSongTitle();
            else
                trackInfoTitle = audioItem.getTitle();
            // Five lines: online or offline (online when getStreamStatus() is non-zero), current
            // and unique listeners, peak listeners, maximum listeners, and bitrate.
            trackInfoShoutcast = new StringBuilder()
                    .append(loadResult.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            loadResult.getCurrentListeners(), loadResult.getUniqueListeners()))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            loadResult.getPeakListeners()))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            loadResult.getMaxListeners()))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            loadResult.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = audioItem.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are blanked for every item, so onPrepareDialog hides those three
        // rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Any PlayOrder value other than SHUFFLE shows the off icon. A null mode would throw in the
     * switch.
     */
    private void updateShuffleIndicator(PlayOrder mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null) {
            switch (mode) {
            case SEQUENTIAL:
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
            }
        }
    }

    /**
     * Changes the activity playlist and the service playlist separately, updates the icon, stores
     * the mode under PLAYLIST_MODE_PREFERENCE and, if a message is given, shows it.
     */
    private void setShuffleMode(PlayOrder mode, String extraMessage) {
        if (playlist != null) {
            // Choosing SHUFFLE reshuffles every time, even when shuffle was already on.
            playlist.setPlayOrder(mode);
            if (mode == PlayOrder.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null) ? audioService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(mode);
            // The service's playlist is reshuffled on its own only when there is no activity
            // playlist or the hasSameTracks check against it fails.
            if ((mode == PlayOrder.SHUFFLE)
                    && (playlist == null || !servicePlaylist
                            .hasSameTracks(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        // commit writes synchronously. getShuffleMode reads the value straight back, so the next
        // toggle sees the new mode.
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if (extraMessage != null && extraMessage.length() > 0)
            showToast(extraMessage);
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null) {
            switch (mode) {
            case OFF:
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                break;
            default:
                icon.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
            }
        }
    }

    /**
     * Unlike shuffle, the repeat mode goes to the service itself and to the activity playlist,
     * then to the icon and to REPEAT_MODE_PREFERENCE.
     */
    private void setRepeatMode(RepeatMode mode, String extraMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.setRepeatMode(mode);
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREFERENCE, mode.name());
                editor.commit();
            }
        }

        if (extraMessage != null && extraMessage.length() > 0)
            showToast(extraMessage);
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when playback is running
     * and the service is on this playlist; otherwise play shows, even if another playlist is
     * playing.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Checks the file the cache service maps the uri to. It is false with no bound cache service
     * or with an empty uri.
     */
    boolean isCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * False for a null uri and for the uri that last failed. For example, with lastBadHtml "u1",
     * "u2" gives true and "u1" gives false.
     */
    private boolean isNewBadHtml(String badUri) {
        return (badUri != null && !badUri.equals(lastBadHtml));
    }

    /**
     * The track is taken from the adapter at the same index as the playlist, so list positions and
     * playlist indexes must match.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioItem audioItem = (AudioItem) getListAdapter().getItem(
                trackIndex);

        if (audioItem != null && audioService != null) {
            // The playlist is pushed and synced before the play intent, so the service resolves
            // TRACK_INDEX against this playlist. setAutoPlay(false) is called just before.
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();

            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.li.fayrouze.extra.TRACK_INDEX", trackIndex);
            // startService keeps the service running on its own. The bind below is added only when
            // no connection exists yet.
            startService(intent);
            // Clearing the cached title view makes refreshSeekBar set the title from the service's
            // now-playing text.
            trackTitleView = null;
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshSeekBar();
            }
        }
    }

    /**
     * Pushes a new playlist to the service. When the service holds a different playlist that
     * passes the isSamePlaylist check, the current track is first carried over to the new one, matched by
     * item and then by the item's uri, so playback keeps its place.
     */
    void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // This compares the service with the activity's current playlist, not with
            // newPlaylist. When the service already holds that playlist object, no track
            // carry-over is needed.
            if (!servicePlaylist.isIdenticalTo(playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;
                int trackIndex = servicePlaylist.getCurrentIndex();
                // In sync means the service's index points at the item the service is actually
                // playing. For example, if index 2 holds "A" while the service plays "A", index 2
                // is kept.
                boolean isInSync = (trackIndex != -1 && AudioItem
                        .isSame(servicePlaylist.getItem(trackIndex), audioService
                                .getCurrentItem()));
                if (!isInSync) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        // Matched by item first and then by uri. For example, if the service plays
                        // "A" and "A" sits at index 4 of the new list, index 4 becomes current.
                        trackIndex = newPlaylist
                                .indexOf(audioItem);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOfUri(audioItem.getUri());
                        }
                    }
                    else {
                        // No item on the service, so -1 stays and the isValidIndex check below rejects it.
                        trackIndex = -1;
                    }
                }
                if (newPlaylist.isValidIndex(trackIndex))
                    newPlaylist.setCurrentIndex(trackIndex);
            }
            // Copied even when no index was carried, so the new playlist reports the same playback
            // state as the service.
            newPlaylist.setState(audioService.getState());
        }

        audioService.setPlaylist(newPlaylist);
        audioService.syncPlaylist();
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Turns a RingtoneManager type into its display label for toasts. Any other code throws
     * IllegalArgumentException.
     */
    private String typeLabel(int typeCode) {
        String label = "";
        switch (typeCode) {
        case RingtoneManager.TYPE_RINGTONE:
            label = this.getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = this.getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = this.getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + typeCode);
        }
        return label;
    }

    /**
     * Both time setters find their view once and then reuse it. If the view is missing from the
     * layout, they do nothing.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    final void setCurrentTime(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Builds a playlist from PLAYLIST_PATH with the stored modes and sends it, with the track
     * resource arrays, to the manager. The manager expands it and saves it to the same JSON file
     * that loadPlaylist reads.
     */
    final void expandPlaylist() {
        Intent intent = new Intent(
                "com.li.fayrouze.Audio72666.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio72666_PlaylistManager.class);
        // The built playlist goes into the manager's static holder before the intent is sent, so
        // the manager expands that same object.
        Playlist newPlaylist = new PlaylistExpander(this)
                .setPath(PLAYLIST_PATH)
                .setSource(PlaylistSource.AUTOMATIC).setPlayOrder(getShuffleMode())
                .setRepeatMode(getRepeatMode()).setOwner(getClass().getName())
                .build();
        if (newPlaylist != null) {
            Audio72666_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio72666_track_files);
            intent.putExtra("com.li.fayrouze.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio72666_track_titles);
            intent.putExtra(
                    "com.li.fayrouze.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio72666_track_descriptions);
            intent.putExtra(
                    "com.li.fayrouze.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio72666_track_types);
            intent.putExtra(
                    "com.li.fayrouze.PlaylistManager.extra.FILENAME",
                    "Audio72666_playlist.json");
            intent.putExtra(
                    "com.li.fayrouze.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);
            startService(intent);
            // The spinner stays up until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                    Toast.LENGTH_LONG).show();
            // If building fails, the list is still bound to whatever playlist the activity already
            // had.
            bindListAdapter(getListView());
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the receiver's
     * placeholder checks stay correct.
     */
    final void setTrackTitle(String titleText) {
        statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Preferences come first: with no stored value the default name "OFF" is used, so the result
     * is OFF. The fallback to playlist, then service, then OFF is reached only when
     * getSharedPreferences returns null. An unknown stored name throws in valueOf.
     */
    final RepeatMode getRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        String modeName, defaultModeName = RepeatMode.OFF
                .name();
        RepeatMode result = null;

        if (prefs != null) {
            modeName = prefs.getString(REPEAT_MODE_PREFERENCE,
                    defaultModeName);
            result = RepeatMode.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.getRepeatMode();
            else if (audioService != null)
                result = audioService.getRepeatMode();
            else
                result = RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default name and as the last fallback.
     */
    final PlayOrder getShuffleMode() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        String modeName, defaultModeName = PlayOrder.SEQUENTIAL
                .name();
        PlayOrder result = null;

        if (prefs != null) {
            modeName = prefs.getString(PLAYLIST_MODE_PREFERENCE,
                    defaultModeName);
            result = PlayOrder.valueOf(modeName);
        }
        if (result == null) {
            if (playlist != null)
                result = playlist.getPlayOrder();
            else if (audioService != null)
                result = audioService.getPlayOrder();
            else
                result = PlayOrder.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first visible row and the pixel offset of its top, so bindListAdapter can restore
     * the exact spot with setSelectionFromTop. For example, row 5 scrolled 20 pixels up saves 5
     * and -20. Without a playlist, only the list position is written.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View listItem = getListView().getChildAt(0);
        int listTop = 0;
        if (listItem != null)
            listTop = listItem.getTop();

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt(LIST_INDEX_PREFERENCE, listIndex);
                editor.putInt(LIST_TOP_PREFERENCE, listTop);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getState().name());
                    int trackIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", trackIndex);
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists, and isSamePlaylist matches it with
     * the service's playlist. The receivers, buttons and seek bar use it to tell this screen's
     * playback from any other.
     */
    final boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Leaves the label visible after stopping, so a stop during the off phase of a blink does not
     * leave the time hidden.
     */
    void stopTimeBlink() {
        if (progressIndicator != null && currentTimeView != null) {
            progressIndicator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager phone = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        return (phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The text comes from the first source that applies: the service's now-playing text (skipping
     * the no_track placeholder) with the uri added when showsUri() holds, then the playlist's
     * current item through describeTrack, then the app title.
     */
    private Intent buildShareIntent() {
        String nowPlaying = "";
        Intent intent;
        if (audioService != null && audioService.hasTrack()) {
            String serviceNowPlaying = audioService.getNowPlayingText();
            if (serviceNowPlaying != null && serviceNowPlaying.length() > 0
                    && !serviceNowPlaying.equals(getString(R.string.no_track)))
                nowPlaying = getString(R.string.listening_to,
                        serviceNowPlaying);
            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null && audioItem.showsUri()) {
                nowPlaying = nowPlaying
                        + (nowPlaying.length() > 0 ? " " : "")
                        + audioItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1)
            nowPlaying = describeTrack(playlist.getCurrentItem());

        if (nowPlaying.length() == 0) {
            String showTitle = ThemeUtils.getAppTitle(this, themeId);
            nowPlaying = getString(R.string.listening_to, showTitle);
        }

        intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

        return intent;
    }

    /**
     * If the action item does not exist yet, the request is remembered in progressPending and
     * replayed from onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem
                    .setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
            progressPending = true;
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then sets zero progress and "0:00".
     */
    void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Also clears progressPending, so a later menu rebuild does not bring the spinner back.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null)
            refreshItem.setActionView(null);
        progressPending = false;
    }

    /**
     * Drives the paused-time blink through Audio72666_BlinkRunnable; startTimeBlink and
     * stopTimeBlink start and stop it.
     */
    ProgressTimer progressIndicator = new ProgressTimer(
            new Audio72666_BlinkRunnable(this));

    final void refreshSeekBar() {
        // Always looked up again, because onStop nulls seekBar and the layout may have been
        // rebuilt.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is only usable while the service is on this playlist; otherwise it is
            // disabled and left as it is.
            boolean enableSeekBar = (audioService != null && isPlayingPlaylist());

            if (enableSeekBar) {
                seekBar.setEnabled(true);

                final boolean hasTrack = audioService.hasTrack();
                if (hasTrack) {
                    int duration = audioService.getDuration();
                    // The maximum is the duration, so positions from POSITION_CHANGED and from the
                    // service fit the same scale.
                    seekBar.setMax(duration);

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the bar and the label fall back
                    // to zero.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter
                                .format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter
                                .format(duration));
                    else
                        setTotalTime("0:00");

                    boolean isPlaying = audioService.isPlaying();

                    // One progressUpdater run is scheduled 1000 ms ahead, only while playing.
                    if (isPlaying)
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                // A new listener is attached on every refresh, built with this activity.
                seekBar.setOnSeekBarChangeListener(new Audio72666_ProgressSeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Posted by refreshSeekBar one second ahead while the service is playing.
     */
    Runnable progressUpdater = new Audio72666_ProgressUpdateRunnable(this);

    /**
     * Audio72666_PlaylistManager.setCurrentPlaylist(playlist) runs before the SAVE intent is started, so the
     * playlist is in place when the intent is handled.
     */
    final void savePlaylist() {
        Intent intent = new Intent(
                "com.li.fayrouze.Audio72666.PlaylistManager.action.SAVE",
                null, this, Audio72666_PlaylistManager.class);
        intent.putExtra(
                "com.li.fayrouze.PlaylistManager.extra.FILENAME",
                "Audio72666_playlist.json");
        Audio72666_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    void startTimeBlink() {
        if (progressIndicator != null)
            progressIndicator.start();
    }

    /**
     * Both icons follow the stored preferences rather than the playlist.
     */
    void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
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
            int id = view.getId();

            // Play pushes this playlist to the service and starts it at the playlist's current
            // index, or at 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.li.fayrouze.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.li.fayrouze.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves and the list redraws, with no playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(PlaylistAdvance.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == PlayOrder.SEQUENTIAL)
                    setShuffleMode(PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id carries the list position and the group id carries the action. For example, a
     * long press on row 3 with listOffset 0, then the alarm entry (group 3), calls setRingtone(3,
     * TYPE_ALARM). Every handled group returns true; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean result = false;
        int rowNumber = item.getItemId();
        if (rowNumber != -1) {
            rowNumber = rowNumber + listOffset;
            int groupId = item.getGroupId();

            switch (groupId) {
            case 1:
                if (ringtoneAllowed) {
                    setRingtone(rowNumber, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (notificationAllowed) {
                    setRingtone(rowNumber, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (alarmAllowed) {
                    setRingtone(rowNumber, RingtoneManager.TYPE_ALARM);
                }
                break;

            case 4:
                if (shareAllowed) {
                    AudioItem audioItem = null;
                    Intent intent = null;
                    if (playlist != null) {
                        // getItem is called without isValidIndex here, so out-of-range handling is
                        // left to Playlist.getItem.
                        audioItem = playlist.getItem(rowNumber);
                        if (audioItem != null) {
                            // The share text is the describeTrack line for the chosen row, not for
                            // the playing track.
                            String nowPlaying = describeTrack(audioItem);
                            if (nowPlaying.length() == 0) {
                                String showTitle = ThemeUtils.getAppTitle(
                                        this, themeId);
                                nowPlaying = getString(
                                        R.string.listening_to, showTitle);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowNumber);
                    if (audioItem != null) {
                        audioItem.getType().isLiveStream();
                        // Stored before showDialog, because onPrepareDialog for
                        // AUDIO_DIALOG_GETTING_TRACK_INFO reads pendingItem to pick the fetch.
                        pendingItem = audioItem;
                        showDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowNumber);
                    // Only items for which isCacheable() holds and getType().isLiveStream() does not are cached. The bound
                    // cache service is used directly; otherwise AudioCacheService is started with
                    // a DOWNLOAD intent. Case 11 autoplays the download, case 12 does not.
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.getType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.getUri(), false,
                                    true);
                        } else {
                            Intent intent = new Intent(
                                    "com.li.fayrouze.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.li.fayrouze.extra.FROM_URI",
                                    audioItem.getUri());
                            intent.putExtra(
                                    "com.li.fayrouze.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowNumber);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.getType().isLiveStream()) {
                        if (cacheService != null) {
                            // Same as case 11, but without autoplay: startDownload gets false as
                            // its last argument, or the intent carries AUTOPLAY false.
                            cacheService.startDownload(audioItem.getUri(), false,
                                    false);
                        } else {
                            Intent intent = new Intent(
                                    "com.li.fayrouze.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.li.fayrouze.extra.FROM_URI",
                                    audioItem.getUri());
                            intent.putExtra(
                                    "com.li.fayrouze.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(rowNumber);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.getUri());
                    }
                }
                break;

            case 14:
                // Cases 14 and 15 both just play the chosen row.
                playTrack(rowNumber);
                break;

            case 15:

                playTrack(rowNumber);

                break;

            // Pause, stop and restart act only on the track the service is playing from this
            // playlist.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean isCurrentTrack = playlist.isCurrentIndex(rowNumber);

                        // Acts only when the row belongs to the playlist the service is playing
                        // and isCurrentIndex(rowNumber) holds.
                        if (isCurrentTrack) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        boolean isCurrentTrack = playlist.isCurrentIndex(rowNumber);

                        if (isCurrentTrack) {
                            audioService.syncPlaylist();
                            audioService.setAutoPlay(false);
                            startService(new Intent(
                                    audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                        }
                    }
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean refreshList;
                    // Restart seeks the playing track to 0. Resetting the cached size to 0 happens
                    // whenever the cache service is bound, even for rows that are not playing. The
                    // list redraws only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(rowNumber)) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setItemSize(playlist.getTrackUri(rowNumber), 0);
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getTrackUri(rowNumber), 0);
                        refreshList = true;
                    } else {
                        refreshList = false;
                    }

                    if (refreshList) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowNumber);
                    if (audioItem != null) {
                        // With the cache service bound, the item is deleted directly; otherwise a
                        // DELETE intent with the uri starts AudioCacheService.
                        if (cacheService != null)
                            cacheService.deleteItem(audioItem.getUri());
                        else {
                            Intent intent = new Intent(
                                    "com.li.fayrouze.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.li.fayrouze.extra.FROM_URI",
                                    audioItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            result = true;
        }

        // Reached with result false only when the item id is -1, so the superclass decides.
        return result || super.onContextItemSelected(item);
    }

    /**
     * Builds the controls, wires the click listeners, applies the theme, restores saved state, and
     * then picks the playlist source. The playlist either comes from the manager, which answers
     * through broadcasts, or is built from resources and bound at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
        final ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep their own id instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView trackTitle = (TextView) controlsView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // If ColorParser rejects the string, the title keeps the layout's own color.
                    try {
                        trackTitle.setTextColor(ColorParser
                                .parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        if (playButton == null)
            playButton = (ImageButton) this.findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        View stopButton = this.findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        View shuffleView = this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleView != null)
            shuffleView.setOnClickListener(this);

        View repeatView = this.findViewById(R.id.indicator_repeat_box);
        if (repeatView != null)
            repeatView.setOnClickListener(this);

        if (themeId == -1) {
            themeId = ThemeUtils.getThemeStyle(this);
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeUtils.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
            ThemeUtils.applyActionBarTheme(this, actionBar, themeId);
        }

        final ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) this.findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.loadDrawable(backgroundImage, getResources(), R.drawable.audio72666_background_image);
        
        View frostingView = this.findViewById(R.id.background_frosting);
        if (frostingView != null)
            frostingView.setBackgroundColor(0x7f333333);
 
        // True when a track info fetch was under way before recreation. Like showingTrackInfo, it
        // forces a fresh playlist load below.
        boolean startedGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO_LAUNCH);
            lastBadHtml = savedInstanceState
                    .getString(LAST_BAD7_HTML_LAUNCH);

            pendingItem = (AudioItem) savedInstanceState
                    .getParcelable(PENDING_ITEM_LAUNCH);
            if (pendingItem != null)
                startedGettingTrackInfo = true;

            trackInfoTitle = savedInstanceState
                    .getString(TRACK_INFO_TITLE_LAUNCH);
            trackInfoAlbum = savedInstanceState
                    .getString(TRACK_INFO_ALBUM_LAUNCH);
            trackInfoArtist = savedInstanceState
                    .getString(TRACK_INFO_ARTIST_LAUNCH);
            trackInfoYear = savedInstanceState
                    .getString(TRACK_INFO_YEAR_LAUNCH);
            trackInfoShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST_LAUNCH);
            trackInfoDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_LAUNCH);
            trackInfoScrollY = savedInstanceState
                    .getInt(TRACK_INFO_SCROLL_Y_LAUNCH, 0);
            statusText = savedInstanceState
                    .getString(STATUS_TEXT_LAUNCH);
            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = savedInstanceState
                    .getBoolean(START_PROGRESS_LAUNCH);

            needRefreshAction = savedInstanceState
                    .getBoolean(NEED_REFRESH_ACTION_LAUNCH);
            playlistExpandable = savedInstanceState
                    .getBoolean(PLAYLIST_EXPANDABLE_LAUNCH);
        }

        // Only a fresh launch may auto-play from bindListAdapter.
        needsInitialLoad = (savedInstanceState == null);

        // While the manager is still loading or expanding, no second request is sent. The
        // receivers pick up its result, and the spinner is shown again if it is expanding.
        boolean loadingOrExpanding = Audio72666_PlaylistManager.isLoadingOrExpanding(this);

        if (!loadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio72666_track_types,
                    R.array.Audio72666_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is 0 when track info was involved, and otherwise 24*60*60*1000 =
                // 86,400,000 ms, one day, passed as MAX_AGE_MILLISECS.
                long freshness = (showingTrackInfo || startedGettingTrackInfo) ? 0
                        : (24 * 60 * 60 * 1000);
                loadPlaylist(freshness);
            } else {
                // A non-expandable playlist is built from the four track resource arrays, with the
                // stored modes, and bound immediately.
                this.playlist = new PlaylistExpander(this)
                        .setPath(PLAYLIST_PATH)
                        .setTracks(this, R.array.Audio72666_track_files,
                                R.array.Audio72666_track_titles,
                                R.array.Audio72666_track_descriptions,
                                R.array.Audio72666_track_types)
                        .setSource(PlaylistSource.AUTOMATIC)
                        .setPlayOrder(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setOwner(getClass().getName())
                        .build();
                bindListAdapter(listView);
            }
        } else {
            // After recreation, playlistExpandable and needRefreshAction already came from the
            // bundle, so they are only computed on a fresh launch.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio72666_track_types,
                        R.array.Audio72666_track_files);
                needRefreshAction = playlistExpandable;
            }
            boolean expanding = Audio72666_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
        StatsTracker.trackScreen(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

    }

    /**
     * Entries are added only for rows with a valid playlist index. Each entry uses the list
     * position as its item id and the action as its group id, so onContextItemSelected adds the
     * same listOffset back. The ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int rowNumber = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(rowNumber)) {
            AudioItem audioItem = playlist.getItem(rowNumber);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2,
                        info.position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialog ids, shared by onCreateDialog, onPrepareDialog and showDialog.
     */
    static final int AUDIO_DIALOG_ABOUT = 0;
    static final int AUDIO_DIALOG_TRACK_INFO = 2;
    static final int AUDIO_DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Each managed dialog is created once per id and then reused. onPrepareDialog fills it in
     * before each showing, so trackInfoView is kept here for that step.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
        case AUDIO_DIALOG_ABOUT:
            result = AboutDialogBuilder.createAboutDialog(this);
            break;

        case AUDIO_DIALOG_TRACK_INFO:
            LayoutInflater li = LayoutInflater.from(this);
            trackInfoView = li.inflate(R.layout.audio_track_info, null);
            result = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new InfoOkListener(this))
                    .setOnCancelListener(new InfoCancelListener(this))
                    .create();
            break;

        case AUDIO_DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            String message = this.getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
            result = progressDialog;
            break;

        default:
            result = super.onCreateDialog(id);
            break;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        com.actionbarsherlock.view.MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action gets the now-playing text once, when the menu is built. Its share
        // history goes to share_history.xml.
        if (showShareAction) {
            com.actionbarsherlock.view.MenuItem shareItem = menu
                    .findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider) shareItem
                        .getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    Intent intent = buildShareIntent();
                    actionProvider.setShareIntent(intent);
                }
            }
        } else
            menu.removeItem(R.id.share);

        menuInflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only for expandable playlists. A spinner requested earlier is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels the running info fetch and drops references to the service, the pending item and the
     * background drawables held by the image view.
     */
    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);

        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * A negative index after adding listOffset is ignored.
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int rowNumber,
            long id) {
        int trackNumber = rowNumber + listOffset;
        if (trackNumber >= 0) {
            playTrack(trackNumber);
        }

        super.onListItemClick(listView, view, rowNumber, id);
    }

    /**
     * Stop, refresh and share are handled directly. Refresh first saves the scroll spot, so the
     * rebound list returns to it. Repeat choices take effect only with a playlist; the goto item
     * only shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        PlayOrder newMode = null;
        RepeatMode newRepeat = null;
        boolean matched = true;
        int id = menuItem.getItemId();
        if (R.id.stop == id) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (R.id.refresh == id) {
            saveListPosition();
            expandPlaylist();
            result = true;
        } else if (R.id.share == id) {
            startActivity(buildShareIntent());
            result = true;
        } else if (R.id.shuffle_mode_on == id) {
            // Shuffle choices leave result false, so after the mode is applied the item still
            // passes to ThemeUtils.handleOptionsItem and the superclass.
            newMode = PlayOrder.SHUFFLE;
        } else if (R.id.shuffle_mode_off == id) {
            newMode = PlayOrder.SEQUENTIAL;
        } else if (R.id.repeat_mode_off == id) {
            if (playlist != null) {
                newRepeat = RepeatMode.OFF;
                result = true;
            }
        } else if (R.id.repeat_mode_single == id) {
            if (playlist != null) {
                newRepeat = RepeatMode.ONE_TRACK;
                result = true;
            }
        } else if (R.id.repeat_mode_all == id) {
            if (playlist != null) {
                newRepeat = RepeatMode.ALL_TRACKS;
                result = true;
            }
        } else if (R.id.goto_current_track == id) {
            Toast.makeText(this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            result = true;
        } else
            matched = false;

        // Any matched shuffle or repeat choice is applied here with no toast message. A repeat
        // choice always marks the item as handled.
        if (matched) {
            if (newMode != null) {
                setShuffleMode(newMode, null);
            }
            if (newRepeat != null) {
                setRepeatMode(newRepeat, null);
                result = true;
            }
        }

        return result || ThemeUtils.handleOptionsItem(this, menuItem)
                || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();

        // The scroll spot and playlist state are saved on every pause, so bindListAdapter can
        // restore them later.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each of the artist, album, year, stream and description sections is shown with its
        // heading and divider only when its text is non-empty; otherwise all three are hidden. An
        // empty title falls back to track_has_no_title.
        if (id == AUDIO_DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (trackInfoTitleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        trackInfoTitleText.setText(trackInfoTitle);
                    else {
                        trackInfoTitleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoValueText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (trackInfoValueText != null) {
                        trackInfoValueText.setText(trackInfoArtist);
                        trackInfoValueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (trackInfoValueText != null)
                        trackInfoValueText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                trackInfoValueText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (trackInfoValueText != null) {
                        trackInfoValueText.setText(trackInfoAlbum);
                        trackInfoValueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (trackInfoValueText != null)
                        trackInfoValueText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                trackInfoValueText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (trackInfoValueText != null) {
                        trackInfoValueText.setText(trackInfoYear);
                        trackInfoValueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (trackInfoValueText != null)
                        trackInfoValueText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                trackInfoValueText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (trackInfoValueText != null) {
                        trackInfoValueText.setText(trackInfoShoutcast);
                        trackInfoValueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (trackInfoValueText != null)
                        trackInfoValueText.setVisibility(View.GONE);
                }
                heading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                trackInfoValueText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (trackInfoValueText != null) {
                        trackInfoValueText.setText(trackInfoDescription);
                        trackInfoValueText.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        // The scroll is posted rather than run at once, so it runs later on the UI
                        // thread.
                        if (scrollView != null)
                            scrollView.post(new ScrollToBottomRunnable(this,
                                    scrollView));
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (trackInfoValueText != null)
                        trackInfoValueText.setVisibility(View.GONE);
                }
            }
        } else if (id == AUDIO_DIALOG_GETTING_TRACK_INFO) {
            // Picks one fetch for the pending item. Live streams go through HtmlFetchTask, assets
            // through MetadataLoader on an asset file descriptor, and other items through
            // FileInfoTask on the uri. Each callback is given the item.
            final AudioItem newItem = pendingItem;
            if (newItem != null) {
                if (newItem.getType().isLiveStream()) {
                    // A uri equal to lastBadHtml skips the fetch and reports with LoadResult.empty()
                    // straight away.
                    if (isNewBadHtml(newItem.getUri())) {
                        pendingItem = newItem;
                        HtmlLoadCallback callback = new HtmlLoadCallback(this, newItem);
                        HtmlFetchTask fetchTask = new HtmlFetchTask(callback);
                        infoTask = fetchTask;
                        fetchTask.execute(newItem.getUri());
                    } else {
                        postTrackInfo(newItem, LoadResult.empty());
                    }
                } else {
                    pendingItem = newItem;
                    FileInfoCallback callback = new FileInfoCallback(this, newItem);
                    // When isAsset() holds, the item is read from the app's assets, prefixed with the
                    // playlist folder: folder "music" and file "a.mp3" open "music/a.mp3".
                    if (newItem.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(callback);
                        infoTask = metadataLoader;
                        try {
                            String filename = newItem.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            if ((folder != null) && (!"".equals(folder)))
                                filename = folder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(
                                    filename);
                            metadataLoader.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task and the pending item are
                            // cleared and the failure is reported through a runnable posted to the
                            // UI handler.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new InfoFailedRunnable(this, newItem));
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(callback);
                        infoTask = fileInfoTask;
                        fileInfoTask.execute(newItem.getUri());
                    }
                }
            } else {
                // With no pending item, for example after recreation without one, NoItemRunnable
                // is posted.
                if (uiHandler != null)
                    uiHandler.post(new NoItemRunnable(this));
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        int selectedModeId = 0;
        PlayOrder mode = getShuffleMode();

        com.actionbarsherlock.view.MenuItem shuffleModeMenu = menu
                .findItem(R.id.shuffle_mode);
        com.actionbarsherlock.view.SubMenu shuffleModeMenuOptions = null;
        if (shuffleModeMenu != null) {
            shuffleModeMenuOptions = shuffleModeMenu.getSubMenu();
            if (shuffleModeMenuOptions != null) {
                if (mode == PlayOrder.SEQUENTIAL)
                    selectedModeId = R.id.shuffle_mode_off;
                else
                    selectedModeId = R.id.shuffle_mode_on;
                com.actionbarsherlock.view.MenuItem mi = shuffleModeMenuOptions
                        .findItem(selectedModeId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        com.actionbarsherlock.view.MenuItem repeatModeMenu = menu
                .findItem(R.id.repeat_mode);
        com.actionbarsherlock.view.SubMenu repeatModeMenuOptions = null;
        if (repeatModeMenu != null) {
            repeatModeMenuOptions = repeatModeMenu.getSubMenu();
            if (repeatModeMenuOptions != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    selectedModeId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    selectedModeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    selectedModeId = R.id.repeat_mode_all;
                    break;
                default:
                    selectedModeId = R.id.repeat_mode_off;
                    break;
                }
                com.actionbarsherlock.view.MenuItem mi = repeatModeMenuOptions
                        .findItem(selectedModeId);
                if (mi != null)
                    mi.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For an expandable playlist, the manager's saved status decides the next step. EXPANDED runs
     * expandPlaylist again, SAVED reloads with the one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Audio72666_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long freshness = 24 * 60 * 60 * 1000;
                loadPlaylist(freshness);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the same "listState" key that onSaveInstanceState writes under LIST_STATE_LAUNCH.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied once after restore, then dropped so later resumes keep the live scroll position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Flags the configuration change; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Bundle keys for onSaveInstanceState and the restore path in onCreate.
     */
    static final String LIST_STATE_LAUNCH = "listState";
    static final String PENDING_ITEM_LAUNCH = "GettingTrackInfo";
    static final String LAST_BAD7_HTML_LAUNCH = "LastBad7Html";
    static final String SHOWING_TRACK_INFO_LAUNCH = "ShowingTrackInfo";
    static final String TRACK_INFO_SCROLL_Y_LAUNCH = "TrackInfoScrollY";
    static final String TRACK_INFO_TITLE_LAUNCH = "TrackInfoTitle";
    static final String TRACK_INFO_ALBUM_LAUNCH = "TrackInfoAlbum";
    static final String TRACK_INFO_ARTIST_LAUNCH = "TrackInfoArtist";
    static final String TRACK_INFO_YEAR_LAUNCH = "TrackInfoYear";
    static final String TRACK_INFO_SHOUTCAST_LAUNCH = "TrackInfoShoutcast";
    static final String TRACK_INFO_DESCRIPTION_LAUNCH = "TrackInfoDescription";
    static final String START_PROGRESS_LAUNCH = "StartProgressWhenActionReady";
    static final String NEED_REFRESH_ACTION_LAUNCH = "NeedRefreshAction";

    static final String PLAYLIST_EXPANDABLE_LAUNCH = "PlaylistIsExpandable";
    static final String STATUS_TEXT_LAUNCH = "StatusText";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        listState = getListView().onSaveInstanceState();
        outState.putParcelable(LIST_STATE_LAUNCH, listState);
        if (pendingItem != null)
            outState.putParcelable(PENDING_ITEM_LAUNCH, pendingItem);
        outState.putString(LAST_BAD7_HTML_LAUNCH, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_LAUNCH, showingTrackInfo);
        // The dialog scroll position is taken only while the info dialog is showing. Otherwise the
        // bundle has no value, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroller = trackInfoView
                    .findViewById(R.id.scrollview);
            if (trackInfoScroller != null) {
                trackInfoScrollY = trackInfoScroller.getScrollY();
                outState.putInt(
                        TRACK_INFO_SCROLL_Y_LAUNCH,
                        trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_LAUNCH, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_LAUNCH, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_LAUNCH, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_LAUNCH, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_LAUNCH, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_LAUNCH,
                trackInfoDescription);
        outState.putBoolean(START_PROGRESS_LAUNCH, progressPending);

        outState.putBoolean(NEED_REFRESH_ACTION_LAUNCH,
                needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_LAUNCH,
                playlistExpandable);
        outState.putString(STATUS_TEXT_LAUNCH, statusText);

    }

    /**
     * Binds both services and registers the three receivers, each guarded so a repeated onStart
     * does not bind or register twice. It then refreshes the seek bar; with no service bound yet,
     * that disables the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleTracker.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ThemeUtils.updateActionBarTheme(actionBar, themeId);

        // The current player type from the preferences.
        playerType = PodcastPreferences.getPlayerType(this);

        Intent intent;

        // The START intent with player type 0 is used only to bind; playTrack and onClick start
        // the service itself.
        if (!serviceConnected && !bindRequested) {
            bindRequested = true;
            intent = new Intent("com.li.fayrouze.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.li.fayrouze.extra.PLAYER_TYPE",
                    0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.li.fayrouze.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter iF = new IntentFilter("com.li.fayrouze.broadcast.STATE_CHANGED");
            iF.addAction("com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iF.addAction("com.li.fayrouze.broadcast.POSITION_CHANGED");
            iF.addAction("com.li.fayrouze.broadcast.TRACK_CHANGED");
            iF.addAction("com.li.fayrouze.broadcast.ERROR");

            iF.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, iF);
        }

        if (ringtoneReceiver == null) {
            IntentFilter iF = new IntentFilter(
                    Audio72666.ACTION_RINGTONE_SET);
            iF.addAction(Audio72666.ACTION_ERROR);

            iF.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver(this);
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, iF);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.li.fayrouze.Audio72666.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.li.fayrouze.Audio72666.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver(this);
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        refreshSeekBar();

    }

    @Override
    protected void onStop() {

        super.onStop();

        // An expandable playlist is handed to the manager for saving on stop unless
        // Audio72666_PlaylistManager.isSavingOrExpanding(this) holds.
        if (playlistExpandable)
            if (!Audio72666_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        // A bind still waiting for its connection is undone too.
        if (serviceConnected || bindRequested) {
            unbindService(serviceConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        // The bind made in onStart is undone even when its connection has not come yet.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // The receivers are unregistered and nulled, matching onStart, so the next onStart
        // registers fresh ones.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();

        LifecycleTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        if (audioService != null) {
        }
    }

    /**
     * Called when a track info fetch ends. It clears the task and the pending item, so a later
     * recreation does not restart the fetch. The item and result then go to the UI thread through
     * Audio72666_PrepareTrackRunnable.
     */
    void postTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null)
            uiHandler.post(new Audio72666_PrepareTrackRunnable(this, audioItem, loadResult));
    }

}
