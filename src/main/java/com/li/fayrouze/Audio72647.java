/*
 * A list activity that shows a fixed set of audio tracks, with play, pause, stop, previous and
 * next controls, a seek bar, shuffle and repeat indicators, and a context menu for sound settings,
 * sharing, track info and caching. The playlist is built straight from four resource arrays or
 * comes from the Audio72647_PlaylistManager service. That service first loads a saved JSON file,
 * otherwise expands the list, and sends its answers to PlaylistManagerReceiver. onStart binds
 * AudioService and AudioCacheService and registers three receivers, and onStop undoes all of it.
 * Playback commands go to the service as intents, and its state broadcasts come back through
 * AudioServiceReceiver. Shuffle and repeat modes persist in the shared preferences file
 * "com.li.fayrouze.AudioActivity".
 */
package com.li.fayrouze;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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

public class Audio72647
extends SherlockListActivity
implements View.OnClickListener {
    /**
     * The playback service reached through playerConnection. Most code in this class checks it for
     * null, the receivers read it directly, and onDestroy clears it.
     */
    AudioService audioService;
    /**
     * Both connections are created once in the constructor, so the same objects passed to
     * bindService in onStart and playTrack are the ones onStop hands to unbindService, which needs
     * the object used to bind.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Each receiver field is non-null only between its registration in onStart and its
     * unregistration in onStop, so a repeated onStart never registers a second copy.
     */
    private Audio72647$AudioServiceReceiver audioServiceReceiver;
    private Audio72647$SetRingtoneReceiver ringtoneReceiver;
    private Audio72647$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    PlaybackCacheCheckTask cacheSyncTask;
    CacheBackend shuffleTask;
    /**
     * Started by startTimeBlink when playback pauses and stopped by stopTimeBlink, which then
     * forces the current-time view visible.
     */
    ProgressTimer progressIndicator;
    /**
     * Cached views are looked up by id when first needed. onStop clears seekBar and trackTitleView
     * so a restarted activity finds them again, and playTrack clears trackTitleView so
     * refreshSeekBar rewrites the title.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshItem;
    private ImageView backgroundImage;
    /**
     * -1 means not yet read; onCreate fills it from ThemeUtils, and the share text passes it to
     * ThemeUtils.getAppTitle.
     */
    int themeStyle = -1;
    private PlayerType playerType;
    private Toast statusToast;
    /**
     * Both bound flags are reset to false in onStop.
     */
    boolean cacheServiceBound;
    boolean serviceBound;
    /**
     * Set when bindService is called for playerConnection and cleared in onStop. onStart binds
     * again only when both it and serviceBound are false, so two binds are never in flight at once
     * from here.
     */
    private boolean serviceBinding;
    /**
     * Whether the list comes through Audio72647_PlaylistManager rather than straight from the
     * resource arrays. It gates saving in onStop and reloading in onRestart, and it survives in
     * the saved-state bundle.
     */
    private boolean playlistExpandable;
    /**
     * Each of these flags gates both adding a context-menu entry and acting on it; the constructor
     * sets all of them to true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * Chooses between wiring the action bar share provider and removing the share item in
     * onCreateOptionsMenu.
     */
    private boolean shareProviderEnabled;
    /**
     * True only when onCreate ran without saved state. setupListAdapter uses it to start track 0
     * once, then clears it.
     */
    boolean firstLoad;
    boolean blinkVisible;
    /**
     * The last text passed to setTrackTitle, even when the title view was missing. It is saved as
     * "StatusText" and compared with the no_track string by AudioServiceReceiver.
     */
    String statusText;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it for expandable playlists.
     */
    private boolean refreshNeeded;
    private boolean retainingConfig;
    /**
     * Records a spinner requested before the refresh menu item existed; onCreateOptionsMenu
     * applies it once the item is found.
     */
    private boolean progressPending;
    /**
     * Created in the constructor, so it posts to the thread that builds the activity; track-info
     * results come back through it.
     */
    private final Handler uiHandler;
    private View trackInfoView;
    /**
     * Restored from saved state. onPrepareDialog fills dialog 2 only while this is true, and
     * onSaveInstanceState records the dialog's scroll offset only then.
     */
    boolean trackInfoShown;
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog's sections; a null or empty value hides its section. All are
     * written to and read from the saved-state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Added to a list position to get a playlist index, in the click, context-menu and selection
     * handlers alike.
     */
    private int listOffset;
    Playlist playlist;
    /**
     * The display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * List scroll state held between onRestoreInstanceState and onResume, which applies it once
     * and clears it.
     */
    private Parcelable listState;
    /**
     * Posted on the seek bar one second ahead by refreshSeekBar while the service is playing.
     */
    Runnable progressUpdater;
    private static boolean debugLogging;
    private static HomeAsUpHelper homeAsUpHelper;
    /**
     * The running track-info task. postTrackMetadata clears it when results arrive, and onDestroy
     * cancels it.
     */
    InfoTask infoTask;
    /**
     * The item whose info dialog 3 is fetching. It is saved as "GettingTrackInfo", so a recreated
     * activity knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * A live-stream URI equal to this value is not fetched again; dialog 3 posts empty metadata
     * for it instead.
     */
    volatile String lastBadHtml;
    AudioCacheService audioCacheService;

    static {
        debugLogging = true;
        homeAsUpHelper = new HomeAsUpHelper();
    }

    /**
     * Every collaborator created here keeps a reference to this activity, and each is made once
     * per instance.
     */
    public Audio72647() {
        playerType = PlayerType.STREAM;
        statusToast = null;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareProviderEnabled = true;
        blinkVisible = false;
        uiHandler = new Handler();
        displayRotation = -1;
        playerConnection = new AudioServiceConnection(this);
        cacheConnection = new AudioCacheServiceConnection(this);
        progressIndicator = new ProgressTimer(new VisibilityToggleRunnable(this));
        progressUpdater = new AudioProgressTask(this);
    }

    /**
     * Builds the "listening to" text for an item: the title, then artist, album and year in
     * parentheses, with only the non-empty ones separated by ", ". For example, title "Song", no
     * artist, album "Best" and year "1990" give "Song (Best, 1990)". With no details the title
     * stands alone, and a null item gives an empty description.
     */
    private String describeItem(AudioItem audioItem) {
        String description;
        if (audioItem != null) {
            description = audioItem.getTitle();
            if (description != null && description.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();
                boolean artistDefined = artist != null && artist.length() > 0;
                boolean albumDefined = album != null && album.length() > 0;
                boolean yearDefined = year != null && year.length() > 0;
                if (artistDefined || albumDefined || yearDefined) {
                    String details = description + " (";
                    if (artistDefined) {
                        details = details + artist;
                        if (albumDefined) {
                            details = details + ", " + album;
                        }
                        if (yearDefined) {
                            details = details + ", " + year;
                        }
                    } else if (albumDefined) {
                        details = details + album;
                        if (yearDefined) {
                            details = details + ", " + year;
                        }
                    } else if (yearDefined) {
                        details = details + year;
                    }
                    description = details + ")";
                }
                // The URI is appended after a space only on the titled path, and only when the
                // item asks for it.
                if (audioItem.showsUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + audioItem.getUri();
                }
            } else {
                // Without a title the URI stands alone, or the description is empty when there is
                // no URI either.
                String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    description = audioItem.getUri();
                } else {
                    description = "";
                }
            }
        } else {
            description = "";
        }
        // The single return, so even an empty description still yields the listening_to text with
        // an empty argument.
        return this.getString(R.string.listening_to, description);
    }

    /**
     * index is a playlist index; ringtoneType is a RingtoneManager type (ringtone, notification or
     * alarm); any other value throws in ringtoneTypeName. The work is done by SetRingtoneService,
     * whose result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        // External storage must be MEDIA_MOUNTED. Otherwise a toast naming the sound type is shown
        // and nothing else happens.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An out-of-range index is handled like a missing item and reported with a toast.
                AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioItem != null) {
                    // Live streams cannot become a sound setting; the toast names the type that
                    // was asked for.
                    if (audioItem.getType().isLiveStream()) {
                        String message = this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.li.fayrouze.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.li.fayrouze.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.li.fayrouze.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file if it is no older than maxAgeMillis.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.li.fayrouze.Audio72647.PlaylistManager.action.LOAD", null, this, Audio72647_PlaylistManager.class);
        // expandPlaylist and savePlaylist use the same file name, so all three requests work on
        // one saved playlist.
        intent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", "Audio72647_playlist.json");
        intent.putExtra("com.li.fayrouze.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Shows the current playlist. The first call creates the PlaylistAdapter, and later calls hand
     * the adapter the new list. A null list view makes the whole call do nothing.
     */
    void setupListAdapter(ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_audio72647));
            } else {
                PlaylistAdapter listAdapter = (PlaylistAdapter)this.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.setPlaylist(this.playlist);
                }
            }
            // Restores the scroll position that saveListPosition stored in this activity's own
            // preferences; both values default to 0, the top of the list.
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }
            // Auto-play happens once per fresh creation, and only if the service is connected and
            // a playlist exists. Track 0 starts when the service is idle, or stopped while holding
            // other tracks. firstLoad is cleared only inside this block, so a call made before the
            // service connects leaves the retry to a later call.
            if (this.firstLoad && this.playlist != null && this.audioService != null) {
                boolean sameTracks = this.playlist.hasSameTracks(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || this.audioService.isStopped() && !sameTracks) {
                    this.playTrack(0);
                }
                this.firstLoad = false;
            }
        }
    }

    // Fills the track info fields from the stream's metadata.
    void applyStreamMetadata(AudioItem audioItem, LoadResult loadResult) {
        // The != on LoadResult compares references, so only null or the very instance from
        // LoadResult.empty() selects the branch without listener figures.
        if (loadResult != null && loadResult != LoadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is added below the item title after a blank line; for example
            // "Radio" and "News" give "Radio", an empty line, then "News".
            if (loadResult.getSongTitle().length() > 0) {
                this.trackInfoTitle = audioItem.getTitle() + separator + separator + loadResult.getSongTitle();
            } else {
                this.trackInfoTitle = audioItem.getTitle();
            }
            // Five lines joined by the platform line separator: online or offline (a stream status
            // of 0 means offline), current and unique listeners, peak listeners, max listeners and
            // bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(loadResult.getStreamStatus() != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    loadResult.getCurrentListeners(), loadResult.getUniqueListeners())).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, loadResult.getPeakListeners()))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, loadResult.getMaxListeners()))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, loadResult.getBitrate()))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.getTitle();
            this.trackInfoShoutcast = "";
        }
        // Streams carry no artist, album or year here, so those dialog sections are emptied and
        // hidden.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.getDescription();
    }

    /**
     * Marks the info fetch as finished by clearing infoTask and pendingItem. It then posts
     * PlayItemRunnable through uiHandler, so the follow-up runs on the handler's thread.
     */
    void postTrackMetadata(AudioItem audioItem, LoadResult loadResult) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new PlayItemRunnable(this, audioItem, loadResult));
        }
    }

    /**
     * Any order other than SHUFFLE shows the "off" drawable; a missing indicator view is skipped.
     */
    private void updateShuffleIndicator(PlayOrder playOrder) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the play order to both the activity's list and the service's list, updates the
     * indicator and stores the order under PLAYLIST_MODE. The local list is shuffled first so the
     * service's list can be compared against it.
     */
    private void setShuffleMode(PlayOrder playOrder, String message) {
        if (this.playlist != null) {
            this.playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.setPlayOrder(playOrder);
            if (playOrder == PlayOrder.SHUFFLE) {
                // The service's list is shuffled on its own only when its order differs from the
                // just-shuffled local list, or when there is no local list.
                boolean reshuffle = this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true;
                if (reshuffle) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(playOrder);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.li.fayrouze.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only the indicator taps show a toast.
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the local list, updates the indicator and stores the
     * mode name under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        this.updateRepeatIndicator(repeatMode);
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.li.fayrouze.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing and when the service
     * holds this activity's tracks. Both views are looked up lazily and
     * cached.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the URI is non-empty and a file exists at the
     * path the cache service maps it to.
     */
    boolean isCached(String uri) {
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null URI counts as not new, so dialog 3 posts empty metadata instead of starting a fetch.
     */
    boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Expects the list adapter to be set. The service gets this playlist and syncs it before the
     * play intent is sent, so it plays from this list at that index.
     */
    void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // getListAdapter() must already be set, since its result is used without a null check. A
        // null item or a missing service skips playback, though the current index was already set
        // above.
        if (this.getListAdapter().getItem(index) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.syncPlaylist();
            // The service is switched to this activity's list and synced before the play intent,
            // so the TRACK_INDEX extra refers to positions in this list.
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.li.fayrouze.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next refreshSeekBar write the service's
            // now-playing text.
            this.trackTitleView = null;
            // When no connection exists yet, the play intent itself is used to bind. Otherwise the
            // seek bar is refreshed at once for the new track.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.refreshSeekBar();
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track and state.
    void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            // With no service playlist the given one is handed over unchanged. When the service
            // already holds a list identical to the activity's, only the state is copied.
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                if (!current.isIdenticalTo(this.playlist)) {
                    // A list with different tracks is not handed over at all; the method returns
                    // before setPlaylist.
                    if (!current.hasSameTracks(playlist)) {
                        return;
                    }
                    // The service's current index is kept while it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // object and then by URI; for example, an item at index 3 before a reorder and
                    // found at 5 gives index 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                playlist.setState(this.audioService.getState());
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.syncPlaylist();
        }
    }

    /**
     * Reuses one Toast, so a quick series of messages replaces the text instead of queueing
     * several toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.statusToast == null) {
                this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.statusToast != null) {
                this.statusToast.setText(text);
                this.statusToast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    /**
     * The view is looked up only until found, then cached.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    final void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from resources, with a spinner while it
     * works. The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.li.fayrouze.Audio72647.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio72647_PlaylistManager.class);
        // The builder gets a path, source, modes and owner but no tracks; the service is sent the
        // four resource array ids below to fill them.
        Playlist playlist = new PlaylistExpander(this).setPath("Audio72647/playlist_498797_503402_72647").setSource(PlaylistSource.AUTOMATIC).setPlayOrder(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
        if (playlist != null) {
            // The playlist is handed over through the manager's static setter before startService,
            // because the intent carries only ids and flags.
            Audio72647_PlaylistManager.setPlaylist(playlist);
            intent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILES_RES_ID", R.array.Audio72647_track_files);
            intent.putExtra("com.li.fayrouze.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio72647_track_titles);
            intent.putExtra("com.li.fayrouze.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio72647_track_descriptions);
            intent.putExtra("com.li.fayrouze.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio72647_track_types);
            intent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", "Audio72647_playlist.json");
            // With this flag set, the manager saves the result itself, which is why the receiver's
            // expanded branch does not call savePlaylist.
            intent.putExtra("com.li.fayrouze.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showProgress();
        } else {
            // When the builder yields nothing, the user is told, and the list view is set up with
            // whatever playlist the activity already holds.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.setupListAdapter(this.getListView());
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so saved state and the
     * receivers still see the latest title.
     */
    final void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * The stored name defaults to OFF. RepeatMode.valueOf throws on an unknown name rather than
     * returning null, so the fallback chain below runs only when getSharedPreferences returns
     * null.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.li.fayrouze.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            repeatMode = RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        // Fallback order: the local playlist's mode, then the service's, then OFF.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.getRepeatMode();
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same scheme as getRepeatMode under PLAYLIST_MODE, with SEQUENTIAL as default and last
     * resort.
     */
    final PlayOrder getShuffleMode() {
        PlayOrder playOrder = null;
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.li.fayrouze.AudioActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            playOrder = PlayOrder.valueOf(sharedPreferences.getString("PLAYLIST_MODE", PlayOrder.SEQUENTIAL.name()));
        }
        if (playOrder == null) {
            if (this.playlist != null) {
                playOrder = this.playlist.getPlayOrder();
            } else if (this.audioService != null) {
                playOrder = this.audioService.getPlayOrder();
            } else {
                playOrder = PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the first visible row and its top offset so setupListAdapter can restore them; for
     * example, row 12 scrolled 30 px above the top saves 12 and -30. It also saves the list's
     * state and current track. With no child view the offset is 0.
     */
    private void saveListPosition() {
        int listIndex = this.getListView().getFirstVisiblePosition();
        View view = this.getListView().getChildAt(0);
        int listTop = view == null ? 0 : view.getTop();
        SharedPreferences sharedPreferences = this.getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (this.playlist != null) {
                    editor.putString("playerState", this.playlist.getState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when the service is connected, a local list exists and the service holds the same
     * tracks. The receivers and the prev/next buttons use this as the gate for service-driven
     * updates.
     */
    final boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.hasSameTracks(this.audioService.getPlaylist());
    }

    // Stops the progress timer and shows the elapsed time.
    void stopTimeBlink() {
        // Runs only once the current-time view has been looked up; before that, the timer is not
        // stopped either.
        if (this.progressIndicator != null && this.currentTimeView != null) {
            this.progressIndicator.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Prefers what the service reports. That is its now-playing text, unless it equals no_track,
     * plus the item's URI when the item shows it. Without a service track, the local list's
     * current item goes through describeItem.
     */
    private Intent createShareIntent() {
        String description = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                description = this.getString(R.string.listening_to, nowPlaying);
            }
            AudioItem audioItem = this.audioService.getCurrentItem();
            if (audioItem != null && audioItem.showsUri()) {
                if (description.length() > 0) {
                    description = description + " ";
                }
                description = description + audioItem.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            description = this.describeItem(this.playlist.getCurrentItem());
        }
        // An empty result falls back to "listening to" the app title.
        String text = description.length() == 0
                ? this.getString(R.string.listening_to, ThemeUtils.getAppTitle(this, this.themeStyle)) : description;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    /**
     * The spinner goes into the refresh item's action view. Before the options menu exists, the
     * request is only remembered in progressPending.
     */
    private void showProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Resets the seek bar and the elapsed time to 0:00, looking the seek bar up if needed.
     */
    void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    /**
     * Also drops any remembered request, so a later onCreateOptionsMenu does not restart the
     * spinner.
     */
    final void hideProgress() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.progressPending = false;
    }

    /**
     * Looks the seek bar up on every call rather than trusting the cached field, so it works after
     * onStop has cleared that field.
     */
    final void refreshSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The bar is enabled only while the service plays this activity's tracks; otherwise it
            // is disabled and nothing else is touched.
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The bar's maximum is the track duration in the same units as the position,
                    // so progress maps one to one.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    // A position or duration of -1 shows 0:00 instead of a formatted time.
                    int millis = this.audioService.getCurrentPosition();
                    if (millis != -1) {
                        this.seekBar.setProgress(millis);
                        this.setCurrentTime(TimeFormatter.format(millis));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    millis = this.audioService.getDuration();
                    if (millis != -1) {
                        this.setTotalTime(TimeFormatter.format(millis));
                    } else {
                        this.setTotalTime("0:00");
                    }
                    // Posted 1000 ms ahead only while the service reports playing, so a paused or
                    // stopped track gets no timed update from here.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A fresh listener is set on each call, and the play/pause buttons follow the
                // service's playing flag.
                this.seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the current list to the shared JSON file through the manager service; the manager
     * answers with PLAYLIST_SAVED, which the receiver ignores.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.li.fayrouze.Audio72647.PlaylistManager.action.SAVE", null, this, Audio72647_PlaylistManager.class);
        intent.putExtra("com.li.fayrouze.PlaylistManager.extra.FILENAME", "Audio72647_playlist.json");
        // The list goes through the manager's static setter before startService, since the intent
        // names only the file.
        Audio72647_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    void startTimeBlink() {
        if (this.progressIndicator != null) {
            this.progressIndicator.start();
        }
    }

    /**
     * Both indicators show the modes stored in preferences, not whatever the playlist objects
     * currently hold.
     */
    void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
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
            // Play hands the service this activity's list and asks for its current index, or 0
            // when there is no list.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.syncPlaylist();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.li.fayrouze.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.li.fayrouze.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this list, previous and next are service commands.
                // Otherwise only the local selection moves and the list is redrawn, and no
                // playback starts.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(PlaylistAdvance.MANUAL);
                    BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (this.getShuffleMode() == PlayOrder.SEQUENTIAL) {
                    this.setShuffleMode(PlayOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(PlayOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Each tap on the repeat box moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            // Item ids are list positions as added in onCreateContextMenu, so the offset turns
            // them back into playlist indices.
            int index = this.listOffset + itemId;
            switch (menuItem.getGroupId()) {
                case 1: {
                    // The flags are checked again here as well as when the menu is built.
                    if (this.ringtoneEnabled) {
                        this.setRingtoneFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        this.setRingtoneFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        this.setRingtoneFromTrack(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                String description = this.describeItem(audioItem);
                                String text = description.length() == 0
                                        ? this.getString(R.string.listening_to, ThemeUtils.getAppTitle(this, this.themeStyle)) : description;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and opens dialog 3; onPrepareDialog for id 3 then starts the
                // fetch for pendingItem.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getType().isLiveStream();
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Groups 11 and 12 both download a cacheable, non-live item; 11 asks for autoplay
                // and 12 does not. A connected cache service is called directly; otherwise the
                // request goes as a DOWNLOAD intent.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("com.li.fayrouze.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.li.fayrouze.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.li.fayrouze.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.getType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("com.li.fayrouze.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.li.fayrouze.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.li.fayrouze.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download needs the connected cache service; without it, nothing
                // happens.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                }
                case 14: {
                    // Groups 14 and 15 both start playback at index.
                    this.playTrack(index);
                    break;
                }
                case 15: {
                    this.playTrack(index);
                    break;
                }
                case 16: {
                    // Pause and stop apply only when index is the current track of the list the
                    // service is playing.
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.syncPlaylist();
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.syncPlaylist();
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                // For the track the service is playing from this list, playback seeks to 0 and the
                // cached size is reset. For any other track only the cached size is reset, and
                // only when the cache service is connected. The list is redrawn when either
                // happened.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        if (this.playlist.hasSameTracks(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.syncPlaylist();
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getTrackUri(index), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getTrackUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                            if (listAdapter != null) {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the item's cached copy, directly or through a DELETE intent when the
                // cache service is not connected.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.li.fayrouze.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.li.fayrouze.extra.FROM_URI", audioItem.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the superclass answer at once instead of reporting the
                // item as handled.
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.audio_list);
        // The music controls come from a ViewStub. If inflation yields no view, the stub is hidden
        // and the controls found below are simply missing.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own ids, which the lookups below
            // depend on.
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            } else {
                TextView titleView = (TextView)view.findViewById(R.id.track_title);
                if (titleView != null) {
                    // If ColorParser rejects the colour string, the title keeps its default
                    // colour.
                    try {
                        titleView.setTextColor(ColorParser.parseColor("#bebebe"));
                    }
                    catch (IllegalArgumentException illegalArgumentException) {
                        // the default text colour is kept
                    }
                }
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        View stopButton = this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        View shuffleBox = this.findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = this.findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }
        // The theme style is read only while still -1, so a value already set on this instance is
        // kept.
        if (this.themeStyle == -1) {
            this.themeStyle = ThemeUtils.getThemeStyle(this);
        }
        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            ThemeUtils.setupActionBar(supportActionBar, false, homeAsUpHelper.shouldUseHomeAsUp(this, "classic"));
            ThemeUtils.applyActionBarTheme(this, supportActionBar, this.themeStyle);
        }
        ListView listView = this.getListView();
        // The list is registered for context menus, which feeds onCreateContextMenu and
        // onContextItemSelected.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView)this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            ImageLoader.loadDrawable(this.backgroundImage, this.getResources(), R.drawable.audio72647_background_image);
        }
        View frostingView = this.findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(2134061875);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            boolean showing = this.trackInfoShown = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // The track info is treated as pending when a fetch was under way or the dialog was
            // showing.
            trackInfoPending = this.pendingItem != null ? true : showing;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // Only a creation without saved state may trigger the one-time auto-play in
        // setupListAdapter.
        this.firstLoad = bundle == null;
        // When the manager is idle, an expandable list is loaded from the saved file and anything
        // else is built at once. When it is busy, the result arrives later by broadcast.
        if (!Audio72647_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio72647_track_types, R.array.Audio72647_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours; when restoring with track info showing or pending, a
                // maximum age of 0 is passed instead.
                this.loadPlaylistWithMaxAge(!this.trackInfoShown && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, so
                // the adapter can be set right away.
                this.playlist = new PlaylistExpander(this).setPath("Audio72647/playlist_498797_503402_72647").setTracks(this, R.array.Audio72647_track_files, R.array.Audio72647_track_titles, R.array.Audio72647_track_descriptions, R.array.Audio72647_track_types).setSource(PlaylistSource.AUTOMATIC).setPlayOrder(this.getShuffleMode()).setRepeatMode(this.getRepeatMode()).setOwner(this.getClass().getName()).build();
                this.setupListAdapter(listView);
            }
        } else {
            // While the manager is busy, expandability is worked out only on a fresh start; a
            // restored instance keeps the saved flags.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio72647_track_types, R.array.Audio72647_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            // The spinner is shown only for an expansion in progress, not for a load.
            if (Audio72647_PlaylistManager.isExpanding(this)) {
                this.showProgress();
            }
        }
        // The hardware volume keys adjust music volume while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleTracker.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        StatsTracker.trackScreen(this);
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The menu item ids are list positions, not playlist indices; onContextItemSelected adds
        // listOffset again.
        int index = info.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.getTitle());
                // The track info entry appears only for an item that exists; the other entries
                // need only a valid index.
                contextMenu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs hasTelephony to be true as well as ringtoneEnabled.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                contextMenu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 0: {
                return AboutDialogBuilder.createAboutDialog(this);
            }
            case 2: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new ConfirmDialogListener(this)).setOnCancelListener(new CancelDialogListener(this)).create();
            }
            // An indeterminate progress dialog shown while track info is fetched; cancelling it
            // goes to CancelLoadListener.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelLoadListener(this));
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getSupportMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share provider's intent is built while the menu is created, so it reflects the
        // playback state at that moment.
        if (this.shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    actionProvider.setShareIntent(this.createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        menuInflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is applied now that the item exists.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        LifecycleTracker.onDestroy(this);
        // After the superclass call, any info fetch is cancelled and the references to the service
        // and the item are dropped.
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        // Both drawables are removed from the background view before the field is cleared.
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int index = this.listOffset + position;
        // A negative index is ignored, though the superclass still gets the click.
        if (index >= 0) {
            this.playTrack(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                handled = true;
                break;
            }
            case R.id.share: {
                this.startActivity(this.createShareIntent());
                handled = true;
                break;
            }
            // The shuffle menu items report false, so ThemeUtils and the superclass also see the
            // selection.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // Repeat items count as handled only when a playlist exists; without one, the mode is
            // not changed at all.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Anything not handled here is offered first to ThemeUtils, then to the superclass.
        return handled || ThemeUtils.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        super.onPause();
        // The list position is saved on every pause, so setupListAdapter can restore it even after
        // the process ends.
        this.saveListPosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: each section with empty text has its heading, rule and text set to GONE;
        // text present makes all three VISIBLE.
        if (id == 2) {
            // The dialog is filled only while trackInfoShown is set and its view has been
            // inflated.
            if (this.trackInfoShown && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing title shows the track_has_no_title text instead of an empty field.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View view = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                view = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                view = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                view = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                view = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll restore is posted to the scroll view's queue instead of
                        // running at once, and only when a description is shown.
                        ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new ScrollToPositionTask(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem audioItem = this.pendingItem;
            if (audioItem != null) {
                if (audioItem.getType().isLiveStream()) {
                    // A URI equal to lastBadHtml is not fetched again; empty metadata is posted,
                    // which applyStreamMetadata handles like no result.
                    if (this.isNewHtml(audioItem.getUri())) {
                        this.pendingItem = audioItem;
                        PlaybackLoadCallback playbackLoadCallback = new PlaybackLoadCallback(this, audioItem);
                        HtmlFetchTask htmlFetchTask = new HtmlFetchTask(playbackLoadCallback);
                        this.infoTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[]{audioItem.getUri()});
                    } else {
                        this.postTrackMetadata(audioItem, LoadResult.empty());
                    }
                } else {
                    // The non-live path records pendingItem again before the callback is built.
                    this.pendingItem = audioItem;
                    TrackInfoCallback trackInfoCallback = new TrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        MetadataLoader metadataLoader = new MetadataLoader(trackInfoCallback);
                        this.infoTask = metadataLoader;
                        try {
                            String uri = audioItem.getUri();
                            // Asset paths are relative to the playlist folder: folder "audio" and
                            // URI "a.mp3" give "audio/a.mp3". A null or empty folder uses the URI
                            // alone, as does a playlist still loading.
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            metadataLoader.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new TrackInfoTask(this, audioItem));
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                        this.infoTask = fileInfoTask;
                        fileInfoTask.execute(new String[]{audioItem.getUri()});
                    }
                }
            } else if (this.uiHandler != null) {
                this.uiHandler.post(new ShowTrackErrorTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked shuffle entry follows the stored mode; anything but SEQUENTIAL
                // checks "on".
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs only for expandable playlists. An EXPANDED status triggers a new expansion, and a SAVED
     * status reloads the file with the 24-hour limit; any other status leaves the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            LifecycleTracker.onRestart();
            PlaylistStatus status = Audio72647_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved scroll state is applied once and then dropped, so later resumes keep the
        // user's position.
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        LifecycleTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // This flag is cleared again in onPause.
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.listState = this.getListView().onSaveInstanceState();
        bundle.putParcelable("listState", this.listState);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShown);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is saved.
        if (this.trackInfoShown && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleTracker.onStart(this);
        ThemeUtils.updateActionBarTheme(this.getSupportActionBar(), this.themeStyle);
        // The player type preference is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while a bind is already in flight or done. The START intent also
        // carries PLAYER_TYPE 0.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.li.fayrouze.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.li.fayrouze.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever its flag is false; onStop always unbinds it and
        // resets the flag.
        if (!this.cacheServiceBound) {
            this.bindService(new Intent("com.li.fayrouze.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        }
        // The playback receiver listens for five actions; only four of them lead to changes in
        // AudioServiceReceiver.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.li.fayrouze.broadcast.STATE_CHANGED");
            filter.addAction("com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.li.fayrouze.broadcast.POSITION_CHANGED");
            filter.addAction("com.li.fayrouze.broadcast.TRACK_CHANGED");
            filter.addAction("com.li.fayrouze.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio72647$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.li.fayrouze.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.li.fayrouze.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio72647$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.li.fayrouze.Audio72647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.li.fayrouze.Audio72647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.li.fayrouze.Audio72647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.li.fayrouze.Audio72647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.li.fayrouze.Audio72647.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio72647$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Runs after binding is requested; until the service is connected it just disables the
        // seek bar.
        this.refreshSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is not already saving or expanding, since an
        // expansion saves its own result.
        if (this.playlistExpandable && !Audio72647_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still waiting for its connection is undone too.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // The bind made in onStart is undone even when its connection has not come yet.
        this.unbindService(this.cacheConnection);
        this.cacheServiceBound = false;
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // The spinner is taken down and any pending request is forgotten.
        this.hideProgress();
        LifecycleTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
