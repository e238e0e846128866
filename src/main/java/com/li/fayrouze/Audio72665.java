/*
 * Shows a fixed list of audio tracks built from resource arrays and drives a bound playback
 * service from it. onCreate either asks the playlist manager service to load or expand the saved
 * playlist, with the result arriving through the playlist receiver, or builds the playlist
 * directly; updateListView then binds it to the list. onStart binds the audio and cache services
 * and registers three receivers, and onStop undoes all of that, so service and view fields may be
 * null in between. Shuffle and repeat modes live in shared preferences and are pushed to both the
 * activity's playlist and the service's.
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
import android.content.res.Resources;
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

public class Audio72665 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog; preparing the progress
     * dialog is what starts the track info fetch.
     */
    private static final int DIALOG_ABOUT = 0;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE; list position and player
     * state go to getPreferences() instead.
     */
    private final static String PREFS_NAME = "com.li.fayrouze.AudioActivity";
    private static boolean cachedFlag = true;
    private static HomeAsUpHelper homeAsUpHelper = new HomeAsUpHelper();

    /**
     * Theme style id, -1 until onCreate resolves it through ThemeUtils; later used for the action
     * bar and for the app title in share text.
     */
    int themeId = -1;
    /**
     * Display rotation at creation, left at -1 if no display is returned.
     */
    private int lastRotation = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The activity's own playlist; isSamePlaylist against the service's playlist decides whether
     * transport controls and broadcasts apply to it.
     */
    Playlist playlist;
    private MenuItem refreshItem;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and carried
     * across recreation in the saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * True only for a fresh creation with no saved state; updateListView uses it once to decide
     * whether to start track 0.
     */
    boolean startPending;
    /**
     * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * shows the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * List scroll state saved in onSaveInstanceState and applied by onResume, which then clears it
     * so it is applied only once.
     */
    private Parcelable listState;
    /**
     * Added to a list position to get the playlist index, in item clicks and in both context menu
     * methods.
     */
    private int listOffset;

    /**
     * Cached title view; setting it to null makes setTrackTitle look it up again and lets
     * updateSeekBar refill the title from the service.
     */
    private TextView trackTitleView;
    TextView timeCurrent;
    private TextView timeTotal;
    private ImageButton playButton;
    private ImageButton pauseButton;

    View trackInfoView;
    private ImageView backgroundImage;

    /**
     * Playback service; it is null after onDestroy and may be null at other times, so every use in
     * this class first checks it directly or through isPlayingPlaylist().
     */
    AudioService audioService;
    private Audio72665$AudioServiceReceiver audioReceiver;
    private Audio72665$SetRingtoneReceiver ringtoneReceiver;
    private Audio72665$PlaylistManagerReceiver playlistReceiver;
    /**
     * Cache service and its bound flag; onStop unbinds and clears the flag, and callers fall back
     * to starting the service with an intent while the field is null.
     */
    AudioCacheService cacheService;
    boolean cacheServiceBound;

    private Toast toast = null;

    boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean retainingConfig;

    /**
     * Feature switches, all true here; a context menu entry is added, and acted on in
     * onContextItemSelected, only while its switch is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Keeps the share action provider in the options menu; when false the share item is removed.
     */
    private boolean shareActionEnabled = true;

    CacheBackend pendingTask;

    SeekBar seekBar;
    /**
     * Background cache refresh task; onStop cancels it and drops the reference.
     */
    Audio72665_CacheRefreshTask cacheSyncTask;

    /**
     * Running track info fetch; postTrackInfo clears it when results are delivered and onDestroy
     * cancels it.
     */
    InfoTask currentTask;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; the receivers compare
     * it with no_track and it survives recreation.
     */
    String statusText;
    /**
     * Track info dialog contents, filled before that dialog is shown (setStreamTrackInfo does it
     * for streams) and saved in onSaveInstanceState so a recreated dialog shows the same text.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Scroll offset of the track info text, saved while that dialog is showing.
     */
    int trackInfoScrollY;

    /**
     * Created along with the activity on the main thread, so runnables posted through it run on
     * the main looper and may touch views.
     */
    private final Handler handler = new Handler();

    boolean blinkVisible = false;

    /**
     * URI for which no new stream statistics are fetched (see hasNewHtml); volatile so a write
     * from another thread is seen where the main thread reads it.
     */
    volatile String lastBadHtml;

    /**
     * Track whose info is being fetched; non-null means a fetch is pending, and it is saved so
     * onCreate knows a fetch was in progress.
     */
    AudioItem trackInfoItem;

    /**
     * Whether the track info dialog is up; governs filling it in onPrepareDialog and saving its
     * scroll position.
     */
    boolean showingTrackInfo;

    private ServiceConnection audioConnection = new Audio72665_PlayerServiceConnection(this);

    private ServiceConnection cacheConnection = new Audio72665_CacheServiceConnection(this);

    /**
     * Timer running the blink runnable while paused; started and stopped by the receivers.
     */
    ProgressTimer progressHelper = new ProgressTimer(new Audio72665_BlinkRunnable(this));

    /**
     * Refreshes the seek bar; updateSeekBar posts it one second ahead while the service plays.
     */
    Runnable progressUpdater = new ProgressUpdateRunnable(this);

    /**
     * Builds share text for one track as listening_to formatted with: the title, then a
     * parenthesised list of whichever of artist, album and year are non-empty, then the URI when
     * showsUri() is true. A track with no title uses its URI alone, and a null track gives an
     * empty description inside the format.
     */
    private String buildListeningText(AudioItem track) {
        String text = "";
        if (track != null) {
            text = track.getTitle();
            if (text != null && text.length() > 0) {
                String artist = track.getArtist();
                String album = track.getAlbum();
                String year = track.getYear();

                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;

                // Example: title "Song", empty artist, album "LP", year "1970" gives "Song (LP,
                // 1970)"; when all three are empty the parentheses are left out.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                }
                // Example: title "Song" with no details and URI "x.mp3" gives "Song x.mp3".
                if (track.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += track.getUri();
                }
            } else {
                String uriText = track.getUri();
                if (uriText != null && uriText.length() > 0) {
                    text = track.getUri();
                } else {
                    text = "";
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not a live stream and, for a ringtone, the device has telephony; the first
     * failed check shows its own toast. On success it hands the item, the playlist folder and the
     * type to SetRingtoneService.
     */
    private void setAsRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.getType().isLiveStream()) {
                        // Notification and alarm sounds are always allowed. A ringtone is allowed
                        // only when hasTelephony() is true, that is, unless the device reports no
                        // phone radio.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.li.fayrouze.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.li.fayrouze.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            i.putExtra("com.li.fayrouze.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // getTypeLabel throws for unknown types; the callers in this class pass
                        // only the three RingtoneManager types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS extra (onCreate passes 0 while track info is pending, otherwise 86400000,
     * i.e. 24 hours). The playlist receiver handles the manager's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent i = new Intent("com.li.fayrouze.Audio72665.PlaylistManager.action.LOAD", null, this,
            Audio72665_PlaylistManager.class);
        i.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", "Audio72665_playlist.json");
        i.putExtra("com.li.fayrouze.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }

    /**
     * Binds playlist to the list: creates the adapter the first time, otherwise swaps the playlist
     * into the existing one. It then restores the position saved by saveListPosition from activity
     * preferences, and on a fresh creation may start playback once. Does nothing when listView is
     * null.
     */
    void updateListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio72665);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Defaults of 0 put the first row at the top when nothing was saved.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                ListView lv = getListView();
                lv.setSelectionFromTop(index, top);
            }

            // startPending is cleared only here and only once both playlist and service exist, so
            // a call made before the service connects leaves it pending for a later call.
            if (startPending && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Starts track 0 when the service is already playing anything, or is paused on a
                // different playlist; a service paused on this same playlist, or stopped, is left
                // alone.
                if (audioService.isPlaying() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                startPending = false;
            }
        }
    }

    // Fills the track info fields of a live stream from its server statistics
    void setStreamTrackInfo(AudioItem item, LoadResult stats) {
        // Compared by reference to LoadResult.empty(); null or that result takes the else branch,
        // which keeps only the item's own title.
        if (stats != null && stats != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song "Tune" give "Radio", two line separators,
                // then "Tune".
                trackTitle = item.getTitle() + newline + newline + stats.getSongTitle();
            } else {
                trackTitle = item.getTitle();
            }
            // One line each for online or offline (any non-zero stream status counts as online),
            // current and unique listeners, peak, maximum and bitrate.
            trackShoutcast = new StringBuilder()
                .append(stats.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    stats.getCurrentListeners(), stats.getUniqueListeners()))
                .append(newline)
                .append(getString(R.string.metadata_peak_listeners, stats.getPeakListeners()))
                .append(newline)
                .append(getString(R.string.metadata_max_listeners, stats.getMaxListeners()))
                .append(newline)
                .append(getString(R.string.metadata_bitrate, stats.getBitrate()))
                .toString();
        } else {
            trackTitle = item.getTitle();
            trackShoutcast = "";
        }
        // Streams carry no artist, album or year here, so those strings are blanked and
        // onPrepareDialog hides their sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.getDescription();
    }

    /**
     * Marks the fetch as finished by clearing currentTask and trackInfoItem, then posts
     * PrepareTrackRunnable through handler so it runs on the main thread even when this is called
     * from elsewhere.
     */
    void postTrackInfo(AudioItem currentItem, LoadResult result) {
        currentTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new PrepareTrackRunnable(this, currentItem, result));
        }
    }

    /**
     * A null html is never new. While lastBadHtml is null, any non-null value is new.
     */
    boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service and a non-empty URI whose cache file path exists on
     * disk; an unbound service reports false.
     */
    boolean isTrackCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
            && new File(cacheService.getFilePath(uri)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track and state
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept unless it is -1 or no longer points at the
                    // service's current item; then the item is searched for in the new playlist,
                    // first by item and then by URI, e.g. a track that moved from index 3 to 5 is
                    // found at 5.
                    if (currentIndex == -1
                        || !AudioItem.isSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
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
                    // A search that found nothing gives -1, which leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.setState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.syncPlaylist();
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only when the service is playing or
     * buffering this activity's playlist, play otherwise. Both buttons are looked up lazily and
     * skipped if the layout lacks them.
     */
    void updatePlayPauseButtons(boolean isPlayingOrBuffering) {
        boolean showPause = isPlayingOrBuffering && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only SHUFFLE shows the "on" drawable; every other order shows "off".
     */
    void updateShuffleIndicator(PlayOrder order) {
        ImageView img = (ImageView)findViewById(R.id.indicator_shuffle);
        if (img != null) {
            Resources r = getResources();
            switch (order) {
            case SHUFFLE:
                img.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            case SEQUENTIAL:
                img.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            default:
                img.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies the order to the activity's playlist (shuffling it when turning shuffle on), then to
     * the service's playlist, updates the indicator, persists PLAYLIST_MODE with a synchronous
     * commit and shows toastMsg when non-empty.
     */
    private void setShuffleMode(PlayOrder order, String toastMsg) {
        if (playlist != null) {
            playlist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlayOrder(order);
            if (order == PlayOrder.SHUFFLE) {
                // The service's playlist is reshuffled only when there is no activity playlist to
                // compare with or the tracks differ; with the same tracks its order is kept.
                boolean playlistChanged = true;
                if (playlist != null) {
                    playlistChanged = !servicePlaylist.hasSameTracks(playlist);
                }
                if (playlistChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(order);

        // Persisted so getShuffleMode, which reads preferences first, returns the new order.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    void updateRepeatIndicator(RepeatMode mode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img != null) {
            Resources r = getResources();
            switch (mode) {
            case OFF:
                img.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                img.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                img.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                img.setImageDrawable(r.getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, updates the indicator, persists
     * REPEAT_MODE for getRepeatMode and toasts when toastMsg is non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Reuses a single Toast and only changes its text, so quick repeated taps update one message
     * instead of creating several.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Makes index current in the activity's playlist, installs that playlist in the service with
     * autoplay off, and starts the service's play action for the index. The list adapter must
     * already be set, since its item at index is read without a null check; without a service
     * nothing is started. Clearing trackTitleView lets the next updateSeekBar refill the title.
     */
    void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem currentItem = (AudioItem)getListAdapter().getItem(index);
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.syncPlaylist();
            audioService.setAutoPlay(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.li.fayrouze.extra.TRACK_INDEX", index);
            startService(i);
            trackTitleView = null;
            // When not yet bound, the same play intent also binds; otherwise the seek bar is
            // refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value.
     */
    private String getTypeLabel(int type) {
        String label = "";
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            label = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            label = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            label = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    private void setTimeTotal(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    final void setTimeCurrent(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Builds a playlist for the fixed path with the current modes (no tracks are passed to the
     * builder here) and publishes it statically, then asks the playlist manager to expand it from
     * the resource arrays and save it afterwards, showing the spinner until the receiver sees
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING error. If the builder returns null, a toast is shown
     * and the list is refreshed with the current playlist.
     */
    final void expandPlaylist() {
        Intent i = new Intent("com.li.fayrouze.Audio72665.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio72665_PlaylistManager.class);

        Playlist expanded = new PlaylistExpander(this).setPath("Audio72665/playlist_498797_503402_72665")
        .setSource(PlaylistSource.AUTOMATIC).setPlayOrder(getShuffleMode()).setRepeatMode(getRepeatMode())
        .setOwner(this.getClass().getName()).build();
        if (expanded != null) {
            Audio72665_PlaylistManager.setCurrentPlaylist(expanded);
            i.putExtra("com.li.fayrouze.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72665_track_files);
            i.putExtra("com.li.fayrouze.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72665_track_titles);
            i.putExtra("com.li.fayrouze.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio72665_track_descriptions);
            i.putExtra("com.li.fayrouze.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio72665_track_types);
            i.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", "Audio72665_playlist.json");
            i.putExtra("com.li.fayrouze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(i);
            showProgressIndicator();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so receivers and saved state
     * still see it.
     */
    final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Preferences decide; REPEAT_MODE defaults to OFF's name when absent. The playlist, service
     * and OFF fallbacks run only if getSharedPreferences returns null. A stored name that is not a
     * RepeatMode constant makes valueOf throw.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            // nothing more to do here
        } else {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, the fallbacks run only
     * without preferences, and an unknown stored name makes valueOf throw.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            // nothing more to do here
        } else {
            if (playlist != null) {
                shuffleMode = playlist.getPlayOrder();
            } else if (audioService != null) {
                shuffleMode = audioService.getPlayOrder();
            } else {
                shuffleMode = PlayOrder.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Records the first visible row and its top edge in pixels (e.g. row 12 scrolled 30 px up
     * gives listIndex 12, listTop -30) so updateListView can pass the same pair to
     * setSelectionFromTop; also saves the playlist's state name and current index.
     */
    private void saveListPosition() {
        ListView lv = getListView();
        int index = lv.getFirstVisiblePosition();
        View topView = lv.getChildAt(0);
        int top = (topView == null) ? 0 : topView.getTop();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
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

    /**
     * Play pushes the activity's playlist to the service and plays its current index (0 without a
     * playlist); pause and stop just send the service's actions. Previous and next go to the
     * service only while it holds this playlist; otherwise they move the playlist's current
     * position locally and redraw the rows. The indicator boxes toggle shuffle and cycle repeat
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent i = null;
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.syncPlaylist();
                    i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    i.putExtra("com.li.fayrouze.extra.TRACK_INDEX", index);
                    i.putExtra("com.li.fayrouze.extra.PLAYER_TYPE", 0);
                    startService(i);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else {
                    if (playlist != null) {
                        playlist.advance(PlaylistAdvance.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                PlayOrder shuffleMode = getShuffleMode();
                // Any order other than SEQUENTIAL counts as on, so a tap turns it off.
                if (shuffleMode == PlayOrder.SEQUENTIAL) {
                    setShuffleMode(PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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

    /**
     * Item ids are list positions, turned into playlist indices by adding listOffset; the group id
     * picks the action, and unknown groups or an id of -1 go to the superclass. Each recognised
     * group reports the event as consumed, even when its action ends up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean consumed = true;
        int index = item.getItemId();
        if (index != -1) {
            index += listOffset;
            Intent i = null;
            switch (item.getGroupId()) {
            case 1: // ringtone
                // The switch is checked here as well as when the menu is built.
                if (ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // notification sound
                if (notificationEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound
                if (alarmEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4: // Share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String shareText = buildListeningText(track);
                            // Falls back to a listening_to text naming the app when the track text
                            // comes back empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6: // Track Info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        track.getType().isLiveStream();
                        // trackInfoItem is the hand-off to onPrepareDialog, so it has to be set
                        // before showDialog triggers the preparation.
                        trackInfoItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO); // the info is fetched in onPrepareDialog
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Only cacheable, non-stream tracks are downloaded; a bound cache service is
                    // called directly, otherwise the DOWNLOAD intent starts the service with
                    // AUTOPLAY true. The next group does the same with autoplay false.
                    if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(track.getUri(), false, true);
                        } else {
                            i = new Intent("com.li.fayrouze.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            i.putExtra("com.li.fayrouze.extra.FROM_URI", track.getUri());
                            i.putExtra("com.li.fayrouze.extra.AUTOPLAY", true);
                            startService(i);
                        }
                    }
                }
                break;
            case 12: // Cache Track

                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.getType().isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(track.getUri(), false, false);
                        } else {
                            i = new Intent("com.li.fayrouze.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                AudioCacheService.class);
                            i.putExtra("com.li.fayrouze.extra.FROM_URI", track.getUri());
                            i.putExtra("com.li.fayrouze.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }

                break;
            case 13: // Cancel Download
                if (playlist != null) {
                    // Cancelling needs the bound service; without one the request is dropped.
                    if (cacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.getUri());
                        }
                    }
                }
                break;
            case 14: // Play Now
                playTrack(index);
                break;
            case 15:
                playTrack(index);
                break;
            case 16: // Pause
                if (audioService != null && playlist != null) {
                    // Pauses only when the service holds this playlist and index is its current
                    // track, so pausing another row does nothing.
                    boolean doPause = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (doPause) {
                        doPause = playlist.isCurrentIndex(index);
                    }
                    if (doPause) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null) {
                    // Same guard as pause: only the current track of the playlist the service
                    // holds is stopped.
                    boolean doStop = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (doStop) {
                        doStop = playlist.isCurrentIndex(index);
                    }
                    if (doStop) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    // For the current track the service seeks to 0 and the cached size is zeroed
                    // when the cache is bound; for any other track only the size is zeroed, and
                    // only with a bound cache. Rows are redrawn only when something was cleared.
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isCurrentTrack) {
                        isCurrentTrack = playlist.isCurrentIndex(index);
                    }
                    boolean cleared = false;
                    if (isCurrentTrack) {
                        audioService.syncPlaylist();
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getTrackUri(index), 0);
                        }
                        cleared = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getTrackUri(index), 0);
                            cleared = true;
                        }
                    }
                    if (cleared) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete from Cache

                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Deletes through the bound cache service, or by starting it with a DELETE
                        // intent when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteItem(track.getUri());
                        } else {
                            i = new Intent("com.li.fayrouze.AudioCache.action.DELETE", null, getApplicationContext(),
                                AudioCacheService.class);
                            i.putExtra("com.li.fayrouze.extra.FROM_URI", track.getUri());
                            startService(i);
                        }
                    }
                }

                break;
            default:
                consumed = super.onContextItemSelected(item);
                break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Inflates the layout and player controls, wires button listeners, applies the theme and
     * background, restores saved fields, then obtains the playlist: a load request when
     * expandable, a direct build otherwise, or nothing while the playlist manager is already busy,
     * in which case its broadcast completes the work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Display stuff
        setContentView(R.layout.audio_list);

        //Show Playcontroller
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own id in place.
            stub.setInflatedId(View.NO_ID);
            View playerControlView = stub.inflate();
            // A null inflate result hides the stub; otherwise the title gets its color, and a
            // parse failure keeps the default.
            if (playerControlView == null) {
                stub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)playerControlView.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        // leave track title color at default
                    }
                }
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        View stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View v = findViewById(R.id.indicator_shuffle_box);
        if (v != null) {
            v.setOnClickListener(this);
        }
        v = findViewById(R.id.indicator_repeat_box);
        if (v != null) {
            v.setOnClickListener(this);
        }
        // Resolved only once; a value already set is kept.
        if (themeId == -1) {
            themeId = ThemeUtils.getThemeStyle(this);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeUtils.setupActionBar(actionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
            ThemeUtils.applyActionBarTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        // Registration makes long presses on rows call onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            ImageLoader.loadDrawable(backgroundImage, getResources(), R.drawable.audio72665_background_image);
        }
        v = findViewById(R.id.background_frosting);
        if (v != null) {
            v.setBackgroundColor(0x7F333333);
        }

        // True when the saved state held a pending track info item; it forces a max age of 0 in
        // the playlist load below.
        boolean gettingInfo = false;
        // check to see if we are being restored from previous state
        if (savedInstanceState != null) {
            // We have state to restore.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState, including this one's
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh start may auto-play track 0 in updateListView; a recreated activity never
        // does.
        startPending = savedInstanceState == null;

        if (!Audio72665_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio72665_track_types,
                R.array.Audio72665_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 while track info is pending or showing, otherwise 86400000 ms, i.e. 24
                // hours.
                long age = gettingInfo || showingTrackInfo ? 0L : 86400000L;
                requestPlaylistLoad(age);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the saved modes and shown at once.
                playlist = new PlaylistExpander(this).setPath("Audio72665/playlist_498797_503402_72665")
                    .setTracks(this, R.array.Audio72665_track_files, R.array.Audio72665_track_titles,
                    R.array.Audio72665_track_descriptions, R.array.Audio72665_track_types)
                    .setSource(PlaylistSource.AUTOMATIC).setPlayOrder(getShuffleMode())
                    .setRepeatMode(getRepeatMode()).setOwner(this.getClass().getName()).build();
                updateListView(listView);
            }
        } else {
            // the playlist manager is already loading or expanding the playlist
            if (savedInstanceState == null) {
                // initial load of this activity, so (re)calculate needRefreshAction
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio72665_track_types,
                    R.array.Audio72665_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio72665_PlaylistManager.isExpanding(this)) {
                // we're expanding, so turn on "progress" spinner
                showProgressIndicator();
            } // else -- loading; finishing load will be handled by onReceive

        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LifecycleTracker.onCreate(this, (LinearLayout)findViewById(R.id.contentLayout));

        StatsTracker.trackScreen(this);

        // A null display leaves lastRotation at -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Menu item ids are list positions, not playlist indices; onContextItemSelected adds
     * listOffset back. Entries appear only for a valid index, and the ringtone entry only when
     * hasTelephony() is true.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    menu.setHeaderTitle(track.getTitle());
                    // Track info is offered only for a non-null item; the other entries depend
                    // only on their switches.
                    menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Managed dialogs: the framework calls this once per id and reuses the result, calling
     * onPrepareDialog before each showing, so per-show content is filled there. The track info
     * layout is kept in trackInfoView for that purpose.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ABOUT:
            dialog = AboutDialogBuilder.createAboutDialog(this);
            break;
        case DIALOG_TRACK_INFO:
            AlertDialog.Builder builder = null;
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok, new DismissOnClickListener(this));
            builder.setOnCancelListener(new DismissOnCancelListener(this));
            dialog = builder.create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelLoadOnCancelListener(this));
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built from the state at inflation time. The refresh item
     * is kept only when needRefreshAction is set, and a spinner requested earlier through
     * progressPending is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider provider = (ShareActionProvider)item.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        super.onDestroy();
        // The pending fetch is cancelled with interruption allowed, and the task, item, service
        // and background drawable references are cleared.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // Positions become indices through listOffset; negative results are ignored.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(list, view, position, id);
    }

    /**
     * Shuffle entries leave consumed false, so they still pass through ThemeUtils.handleOptionsItem
     * and the superclass. Repeat entries count as consumed only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int itemId = item.getItemId();
        switch (itemId) {

        // Stop counts as consumed even when there is no service.
        case R.id.stop: {
            Intent i = null;
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
            consumed = true;
            break;
        }

        case R.id.refresh: // Refresh Streams
        {
            // The list position is saved first so the list rebuilt after the expansion reopens at
            // the same place.
            saveListPosition();
            expandPlaylist();
            consumed = true;
            break;
        }

        case R.id.share:
            Intent sendIntent = buildShareIntent();
            startActivity(sendIntent);
            consumed = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(PlayOrder.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(PlayOrder.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;

        // Always reports that there is no current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;
        }

        // Items still unconsumed go to ThemeUtils, then to the superclass.
        if (!consumed) {
            if (!ThemeUtils.handleOptionsItem(this, item)) {
                consumed = super.onOptionsItemSelected(item);
            } else {
                consumed = true;
            }
        }

        return consumed;
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // List position and player state are saved on every pause, so updateListView can restore
        // them.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_ABOUT:
            break;
        // Starts the background fetch for trackInfoItem each time the progress dialog is shown; a
        // null item posts an error toast instead.
        case DIALOG_GETTING_TRACK_INFO:
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    // Stream statistics are fetched only when the URI differs from lastBadHtml.
                    // Otherwise an empty result is posted at once.
                    if (hasNewHtml(item.getUri())) {
                        trackInfoItem = item;
                        PlaybackCallback streamCallback = new PlaybackCallback(this, item);
                        HtmlFetchTask streamTask = new HtmlFetchTask(streamCallback);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{item.getUri()});
                    } else {
                        postTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    Audio72665_TrackInfoCallback callback = new Audio72665_TrackInfoCallback(this, item);
                    // Bundled assets are opened with openFd and read by MetadataLoader; other
                    // tracks go to FileInfoTask by URI.
                    if (item.isAsset()) {
                        MetadataLoader assetTask = new MetadataLoader(callback);
                        currentTask = assetTask;
                        try {
                            String uri = item.getUri();
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty; folder "a" and uri "b.mp3" give "a/b.mp3". Without a
                            // playlist yet the uri is used alone.
                            String folder = playlist != null ? playlist.getFolder() : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the fetch is abandoned and
                            // ShowTrackInfoRunnable is posted with the item.
                            e.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callback);
                        currentTask = fileTask;
                        fileTask.execute(new String[]{item.getUri()});
                    }
                }
            } else if (handler != null) {
                handler.post(new ToastErrorRunnable(this));
            }
            break;
        case DIALOG_TRACK_INFO:
            // Filled only while showingTrackInfo is set. Each section (artist, album, year, stream
            // statistics, description) shows its heading, divider and text only when its string is
            // non-empty and hides all three otherwise; a missing title shows track_has_no_title.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            text.setText(trackTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);
                            ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posted to the scroller so the scroll runs on a later turn of the
                                // main thread's queue, after the description text set here.
                                scroller.post(new ScrollToRunnable(this, scroller));
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id = -1;
                PlayOrder shuffleMode = getShuffleMode();
                if (shuffleMode == PlayOrder.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                if (id != -1) {
                    item = sub.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id = -1;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    id = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                if (id != -1) {
                    item = sub.findItem(id);
                    if (item != null) {
                        item.setChecked(true);
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // re-expand or reload an expandable playlist depending on the playlist manager's last status
        if (playlistExpandable) {
            LifecycleTracker.onRestart();
            // EXPANDED re-runs the expansion, SAVED reloads with a 24-hour max age, and any other
            // status does nothing.
            PlaylistStatus status = Audio72665_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
        // Restore state members from saved instance
        listState = state.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the scroll state once and clears it, so a later resume does not jump back.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleTracker.onResume(this);

    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Only sets the flag; onPause resets it.
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // Saved only while a fetch is pending; onCreate treats its presence as a fetch in
        // progress.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live view only while the dialog shows; otherwise no
        // offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService at most once per start, binds the cache service and registers the
     * three receivers. onStop undoes these, so each registration here must stay paired with an
     * unregister there.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ActionBar actionBar = getSupportActionBar();
        // The theme is reapplied to the action bar on each start.
        ThemeUtils.updateActionBarTheme(actionBar, themeId);

        // The player type preference is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is pending; onStop clears
        // both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent i = new Intent("com.li.fayrouze.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.li.fayrouze.extra.PLAYER_TYPE", 0);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound guards the bind, and onStop unbinds and resets it.
        if (!cacheServiceBound) {
            bindService(new Intent("com.li.fayrouze.AudioCache.action.START", null, this, AudioCacheService.class),
                cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls it, giving one registration per start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.li.fayrouze.broadcast.STATE_CHANGED");
            filter.addAction("com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.li.fayrouze.broadcast.POSITION_CHANGED");
            filter.addAction("com.li.fayrouze.broadcast.TRACK_CHANGED");
            filter.addAction("com.li.fayrouze.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio72665$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.li.fayrouze.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.li.fayrouze.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio72665$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.li.fayrouze.Audio72665.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.li.fayrouze.Audio72665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.li.fayrouze.Audio72665.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.li.fayrouze.Audio72665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.li.fayrouze.Audio72665.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio72665$PlaylistManagerReceiver(this);
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // Refreshes the controls from whatever the service currently reports.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // save an expandable playlist unless the playlist manager is already busy with it
        if (playlistExpandable) {
            if (!Audio72665_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both flags are reset so the next onStart binds again.
        // A bind still waiting for its connection is undone too.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // The bind made in onStart is undone even when its connection has not come yet.
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so the next lookups fetch the current views.
        trackTitleView = null;
        seekBar = null;

        // Clears any spinner, since playlist manager broadcasts are no longer received after the
        // receivers are unregistered.
        hideProgressIndicator();
        LifecycleTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Prefers the service's now-playing text (unless it is no_track), plus the current item's URI
     * when showsUri() holds; without a service track it describes the playlist's current item.
     * Empty text falls back to listening_to with the app title. Example: now-playing "Tune" with
     * no URI shown gives listening_to formatted with "Tune".
     */
    private Intent buildShareIntent() {
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, trackName);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.showsUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.getUri();
            }
        } else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = buildListeningText(playlist.getCurrentItem());
            }
        }
        if (text.length() == 0) {
            text = getString(R.string.listening_to, ThemeUtils.getAppTitle(this, themeId));
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        return i;
    }

    /**
     * Without the refresh item yet, the request is remembered in progressPending and applied by
     * onCreateOptionsMenu.
     */
    private void showProgressIndicator() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Always clears progressPending, so a deferred spinner request is dropped as well.
     */
    final void hideProgressIndicator() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up on every call. It is enabled only while the service holds this
     * playlist; with a track, the max is the duration, and a position or duration of -1 shows
     * "0:00". A new change listener is attached each time, and the play/pause buttons follow
     * isPlaying().
     */
    final void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormatter.format(duration));
                    } else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // progressUpdater is rescheduled one second later only while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new Audio72665_ProgressSeekListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service is present, there is an activity playlist, and isSamePlaylist
     * matches it with the service's playlist.
     */
    final boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // return true if the device has a phone radio (or if it can't be determined)
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * The playlist is published statically before the SAVE intent is sent, since the intent itself
     * carries only the file name.
     */
    final void savePlaylist() {
        Intent i = new Intent("com.li.fayrouze.Audio72665.PlaylistManager.action.SAVE", null, this,
            Audio72665_PlaylistManager.class);
        i.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", "Audio72665_playlist.json");
        Audio72665_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }
}
