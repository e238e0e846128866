package com.li.fayrouze;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service the screens bind and start. It plays the items of the playlist a screen
 * hands it with a MediaPlayer: bundled assets (the playlist's folder and the item's URI), device
 * files, and http(s) files and live streams; a remote file that the cache service holds plays from
 * its cached copy. Transport requests arrive as started-service intents
 * whose actions the getters give; every change goes out as a broadcast (category DEFAULT) that the
 * screens' receivers read. At the end of a track the playlist moves on by its repeat mode and
 * play order.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, ServiceConnection {

    static final String ACTION_START = "com.li.fayrouze.audio.action.START";
    static final String ACTION_PLAY = "com.li.fayrouze.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.li.fayrouze.audio.action.PAUSE";
    static final String ACTION_STOP = "com.li.fayrouze.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.li.fayrouze.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.li.fayrouze.audio.action.NEXT";
    static final String ACTION_PLAY_IF_PAUSED = "com.li.fayrouze.audio.action.PLAY_IF_PAUSED";

    static final String STATE_CHANGED = "com.li.fayrouze.broadcast.STATE_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = "com.li.fayrouze.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String POSITION_CHANGED = "com.li.fayrouze.broadcast.POSITION_CHANGED";
    static final String TRACK_CHANGED = "com.li.fayrouze.broadcast.TRACK_CHANGED";
    static final String ERROR = "com.li.fayrouze.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.li.fayrouze.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.li.fayrouze.extra.PLAYER_TYPE";
    static final String EXTRA_AUDIO_ITEM = "com.li.fayrouze.extra.AUDIO_ITEM";
    static final String EXTRA_STATE = "com.li.fayrouze.extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.li.fayrouze.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = "com.li.fayrouze.extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = "com.li.fayrouze.extra.ERROR_MESSAGE";

    private Playlist playlist;
    private MediaPlayer player;
    private AudioCacheService cacheService;
    /** The item the player was last given; it stays after a stop, so the service is not idle. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    /** Whether the track being prepared starts once it is ready. */
    private boolean autoPlay;
    /** The PLAYER_TYPE the screens send, echoed in STATE_CHANGED. */
    private int playerType;

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent("com.li.fayrouze.AudioCache.action.START", null, this, AudioCacheService.class),
                this, BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheService = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous()) {
                    load(playlist.getCurrentItem());
                }
            } else if (ACTION_NEXT.equals(action)) {
                if (playlist != null && playlist.advance(PlaylistAdvance.MANUAL)) {
                    load(playlist.getCurrentItem());
                }
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                if (state == PlaybackState.Paused && AudioItem.isSame(currentItem, item)) {
                    resume();
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        unbindService(this);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Always followed by syncPlaylist(). */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Takes up the playlist last set: while a track is loaded and the list holds it, it becomes
     * the list's current item, so playback goes on from it; the list takes the player's state.
     */
    public void syncPlaylist() {
        if (playlist == null) {
            return;
        }
        if (currentItem != null && state != PlaybackState.Stopped) {
            int index = playlist.indexOfUri(currentItem.getUri());
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
        }
        playlist.setState(state);
    }

    /** The item the player holds, which may differ from the playlist's current item; null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Stopped and never given a track. */
    public boolean isIdle() {
        return state == PlaybackState.Stopped && currentItem == null;
    }

    /** A prepared track is loaded (playing or paused), so its text, duration and position hold. */
    public boolean hasTrack() {
        return prepared;
    }

    /** The current track plays from the network rather than from the app, the device or the cache. */
    public boolean isStreaming() {
        return streaming;
    }

    /** In milliseconds, -1 when unknown. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** In milliseconds, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = broadcast(POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            sendBroadcast(intent);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    public PlayOrder getPlayOrder() {
        return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }

    /** The current track's title (its URI when it has none); "" without a track. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.getTitle().length() > 0 ? currentItem.getTitle() : currentItem.getUri();
    }

    /** Plays the TRACK_INDEX of the intent, or the playlist's current item without one. */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** A paused track at that index goes on where it was; any other track is loaded anew. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        if (prepared && AudioItem.isSame(item, currentItem)) {
            resume();
        } else if (item != null) {
            load(item);
        }
    }

    private void load(AudioItem item) {
        release();
        currentItem = item;
        streaming = false;
        autoPlay = true;
        sendBroadcast(broadcast(TRACK_CHANGED));
        Intent text = broadcast(NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(text);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.getFolder() : null;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri();
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                String uri = item.getUri();
                boolean cached = item.isCacheable() && cacheService != null && cacheService.isCached(uri)
                        && new File(cacheService.getFilePath(uri)).exists();
                streaming = !cached && !item.getType().isLocal();
                player.setDataSource(cached ? cacheService.getFilePath(uri) : uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void resume() {
        if (prepared && state != PlaybackState.Playing) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void pause() {
        autoPlay = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void release() {
        autoPlay = false;
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        if (autoPlay) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(PlaylistAdvance.AUTOMATIC)) {
            load(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        return true;
    }

    private void fail() {
        stop();
        Intent intent = broadcast(ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, getNowPlayingText()));
        sendBroadcast(intent);
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.setState(state);
        }
        Intent intent = broadcast(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
