/*
 * Exercises AudioService playback using MediaPlayer shadow timings. setUp registers two 1000 ms
 * asset tones and binds a real AudioCacheService and then the AudioService through the
 * application. It then hands the service a two-item playlist. Tests send transport actions through
 * send, which calls onStartCommand with a track index and idles the main looper so the shadow
 * player's callbacks run. idleFor advances the shadow clock to move the position or reach a
 * track's end, and broadcasts are read back newest first and must carry CATEGORY_DEFAULT.
 */
package com.li.fayrouze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService bound through the application as a screen binds it, with transport intents
 * delivered to it as the host delivers started-service intents, playing the bundled tones of
 * Audio72647 (registered with the MediaPlayer shadow by their place in the app's assets). The
 * cache service it binds is the real one.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private AudioCacheService cacheService;
    private Playlist playlist;
    private MediaInfo secondTone;

    @Before
    public void bindAndHandOverTwoBundledItems() throws Exception {
        // The shadow keys a file-descriptor source by the fd's text; the asset's offset in the apk names it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo takes the duration and the preparation delay: 1000 ms with no delay.
        register("first_tone.wav", new MediaInfo(1000, 0));
        // Kept so a test can schedule an error on the second tone.
        secondTone = new MediaInfo(1000, 0);
        register("second_tone.wav", secondTone);

        // The cache service's binder is registered, so AudioService's bind to it reaches this
        // instance.
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
        AudioService created = Robolectric.buildService(AudioService.class).create().get();
        // ACTION_START with player type 0 is delivered as a start before binding; state broadcasts
        // later report that type.
        Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        bind.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
        created.onStartCommand(bind, 0, 1);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), created.onBind(bind));
        // The connection keeps the service instance from the ServiceBinder once idle delivers
        // onServiceConnected.
        app.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        idle();
        playlist = new Playlist("Audio72647", "", "", "Audio72647", Arrays.asList(
                new AudioItem("first_tone.wav", "Tone C4", "", TrackType.ASSET),
                new AudioItem("second_tone.wav", "Tone E4", "", TrackType.ASSET)));
        // The service gets the list, then syncPlaylist.
        service.setPlaylist(playlist);
        service.syncPlaylist();
    }

    private void register(String file, MediaInfo info) throws Exception {
        // Opens the asset under Audio72647 so its start offset forms the key the transform
        // produces.
        AssetFileDescriptor fd = app.getAssets().openFd("Audio72647/" + file);
        ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()), info);
        // The descriptor is closed once its source is registered.
        fd.close();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, service.getClass());
        // Actions not tied to an item pass -1 as the index.
        intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                assertTrue(sent.get(i).hasCategory(Intent.CATEGORY_DEFAULT));
                return sent.get(i);
            }
        }
        return null;
    }

    @Test
    public void playWithTrackIndexOnePlaysTheSecondItemAndTellsTheScreens() {
        send(service.getPlayAction(), 1);

        assertEquals(PlaybackState.Playing, service.getState());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The duration reported is the registered 1000 ms.
        assertEquals(1000, service.getDuration());
        Intent state = lastBroadcast(AudioService.STATE_CHANGED);
        assertEquals("Playing", state.getStringExtra(AudioService.EXTRA_STATE));
        assertEquals(0, state.getIntExtra(AudioService.EXTRA_PLAYER_TYPE, -1));
        assertEquals("Tone E4", lastBroadcast(AudioService.NOW_PLAYING_TEXT_CHANGED)
                .getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
        assertNotNull(lastBroadcast(AudioService.TRACK_CHANGED));
    }

    @Test
    public void pauseSeekPreviousAndStopGiveTheirStateAndPosition() {
        send(service.getPlayAction(), 1);
        // 300 ms of shadow time puts the paused position at 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        send(service.getPauseAction(), -1);
        assertEquals(PlaybackState.Paused, service.getState());
        assertEquals(300, service.getCurrentPosition());

        service.seekTo(600);
        idle();
        assertEquals(600, service.getCurrentPosition());
        // A seek also broadcasts its new position.
        assertEquals(600, lastBroadcast(AudioService.POSITION_CHANGED)
                .getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
        // The play button sends the paused item's index: it goes on where it was.
        send(service.getPlayAction(), 1);
        assertEquals(PlaybackState.Playing, service.getState());
        // Resuming continues at 600 instead of restarting.
        assertEquals(600, service.getCurrentPosition());

        // Previous from item 1 moves to item 0 and keeps playing.
        send(service.getPreviousAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());

        send(service.getStopAction(), -1);
        assertEquals(PlaybackState.Stopped, service.getState());
        // A stopped service reports position -1 and broadcasts "Stopped".
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("Stopped", lastBroadcast(AudioService.STATE_CHANGED).getStringExtra(AudioService.EXTRA_STATE));
    }

    @Test
    public void nextAndTheEndOfTheLastItemFollowTheRepeatMode() {
        send(service.getPlayAction(), 1);
        // Under OFF and under ONE_TRACK, next from the last item stays on item 1 and keeps
        // playing.
        for (RepeatMode mode : new RepeatMode[] {RepeatMode.OFF, RepeatMode.ONE_TRACK}) {
            service.setRepeatMode(mode);
            send(service.getNextAction(), -1);
            assertSame(mode.name(), playlist.getItem(1), service.getCurrentItem());
            assertEquals(PlaybackState.Playing, service.getState());
        }
        // A track that ends under ONE_TRACK plays again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(PlaybackState.Playing, service.getState());

        // ALL_TRACKS makes next from the last item wrap to item 0.
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        // Item 1 replays with repeat OFF; after its 1000 ms end playback stops.
        send(service.getPlayAction(), 1);
        service.setRepeatMode(RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(PlaybackState.Stopped, service.getState());
    }

    @Test
    public void aMediaErrorEndsInAnErrorBroadcast() {
        // The error fires 200 ms into the second tone, before the 300 ms advanced below.
        secondTone.scheduleErrorAtOffset(200, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(PlaybackState.Stopped, service.getState());
        // The message names the failing track's title.
        assertEquals("Unable to play Tone E4.", lastBroadcast(AudioService.ERROR)
                .getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void aRemoteFileTheCacheHoldsPlaysFromItsCopyAndOthersStream() throws Exception {
        String cachedUri = "http://127.0.0.1/cached.mp3";
        String remoteUri = "http://127.0.0.1/remote.mp3";
        File copy = File.createTempFile("cached", ".mp3");
        copy.deleteOnExit();
        // The cached URI gets a completed local copy; the other URI is registered only as a remote
        // source.
        cacheService.setPath(cachedUri, copy.getPath());
        cacheService.setCompleted(cachedUri, true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remoteUri), new MediaInfo(1000, 0));
        service.setPlaylist(new Playlist("remote", "", "", null, Arrays.asList(
                new AudioItem(cachedUri, "Cached", "", TrackType.REMOTE),
                new AudioItem(remoteUri, "Remote", "", TrackType.REMOTE))));
        service.syncPlaylist();

        send(service.getPlayAction(), 0);
        assertEquals(PlaybackState.Playing, service.getState());
        // The first item plays from its copy and is not streamed, while the next one streams.
        assertFalse(service.isStreaming());
        send(service.getNextAction(), -1);
        assertEquals(PlaybackState.Playing, service.getState());
        assertTrue(service.isStreaming());
    }

    @Test
    public void playIfPausedResumesOnlyThePausedItem() {
        send(service.getPlayAction(), 1);
        send(service.getPauseAction(), -1);
        Intent other = new Intent(AudioService.ACTION_PLAY_IF_PAUSED, null, app, AudioService.class);
        // Play-if-paused for item 0 leaves the paused item 1 paused; only the same item resumes.
        other.putExtra(AudioService.EXTRA_AUDIO_ITEM, playlist.getItem(0));
        service.onStartCommand(other, 0, 1);
        assertEquals(PlaybackState.Paused, service.getState());

        Intent same = new Intent(AudioService.ACTION_PLAY_IF_PAUSED, null, app, AudioService.class);
        same.putExtra(AudioService.EXTRA_AUDIO_ITEM, playlist.getItem(1));
        service.onStartCommand(same, 0, 1);
        assertEquals(PlaybackState.Playing, service.getState());
    }
}
