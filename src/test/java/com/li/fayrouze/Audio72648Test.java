package com.li.fayrouze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.DataSetObserver;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/**
 * Audio72648 run as the host runs it: the real AudioService and AudioCacheService bound through
 * the application with their own binders, the intents the screen starts handed to the real
 * services, the bundled tones registered with the media shadows, and the background tasks run
 * from a paused executor.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72648Test {

    private static final String LIST_ID = "Audio72648/playlist_498797_503402_72648";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PausedExecutorService tasks = new PausedExecutorService();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio72648> controller;
    private Audio72648 screen;
    private HttpServer station;

    @Before
    public void bindTheServices() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : new String[] {"first_tone.wav", "second_tone.wav", "third_tone.wav"}) {
            ShadowMediaPlayer.addMediaInfo(asset(file), new MediaInfo(100000, 0));
        }
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        register(new Intent("com.li.fayrouze.AudioCache.action.START", null, app, AudioCacheService.class),
                cache.onBind(new Intent()));
        audio = Robolectric.buildService(AudioService.class).create().get();
        register(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audio.onBind(new Intent()));
    }

    @After
    public void stopTheStation() {
        if (station != null) {
            station.stop(0);
        }
    }

    private DataSource asset(String file) throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd("Audio72648/" + file);
        fd.close();
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    private void register(Intent bind, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
    }

    private Audio72648 open() {
        controller = Robolectric.buildActivity(Audio72648.class).setup();
        screen = controller.get();
        settle();
        return screen;
    }

    /** Runs the background tasks and the main looper, and hands the started intents to their services. */
    private void settle() {
        do {
            idle();
            for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
                String target = sent.getComponent().getClassName();
                if (target.equals(AudioService.class.getName())) {
                    audio.onStartCommand(sent, 0, 1);
                } else if (target.equals(SetRingtoneService.class.getName())) {
                    Robolectric.buildIntentService(SetRingtoneService.class, sent).create().handleIntent();
                }
            }
            idle();
        } while (tasks.runAll() > 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        settle();
    }

    private void tapRow(int position) {
        shadowOf(screen.getListView()).performItemClick(position);
        settle();
    }

    private boolean option(int id) {
        boolean handled = screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
        settle();
        return handled;
    }

    /** Opens the row's context menu and picks the entry of the given group. */
    private void contextEntry(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        View row = screen.getListView().getChildAt(position);
        screen.onCreateContextMenu(menu, screen.getListView(),
                new AdapterView.AdapterContextMenuInfo(row, position, position));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no context entry of group " + group);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The host prepares a managed dialog on every show; the shadow only when it creates it. */
    private String dialogText(int id) {
        screen.onPrepareDialog(2, ShadowDialog.getLatestDialog());
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static int drawableOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    private String startStation(String statusLine) throws Exception {
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/7.html", exchange -> {
            byte[] body = statusLine.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        station.start();
        return "http://127.0.0.1:" + station.getAddress().getPort() + "/live";
    }

    /** The service already holds this screen's list with two streams; the screen takes it over. */
    private void openOnAListWithStreams(String stream, String deadStream) {
        audio.setPlaylist(new Playlist(LIST_ID, LIST_ID, "", "Audio72648", Arrays.asList(
                new AudioItem("first_tone.wav", "Tone D4", "", TrackType.ASSET),
                new AudioItem(stream, "Radio", "Our station", TrackType.STREAM),
                new AudioItem(deadStream, "Gone", "", TrackType.STREAM))));
        audio.syncPlaylist();
        open();
    }

    @Test
    public void theLauncherOpensTheScreenAndUpReturnsToIt() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home.getListView()).performItemClick(1);
        assertEquals(Audio72648.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        assertTrue(open() != null && option(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensWithItsPlaylistBackgroundControlsAndModeIndicators() {
        open();
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals("Tone F sharp 4", ((AudioItem) screen.getListAdapter().getItem(1)).getTitle());
        assertTrue(screen.playlist.isSamePlaylist(audio.getPlaylist()));
        assertEquals(R.drawable.audio72648_background_image, drawableOf(screen.findViewById(R.id.background_image)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawableOf(screen.findViewById(R.id.indicator_shuffle)));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawableOf(screen.findViewById(R.id.indicator_repeat)));
    }

    @Test
    public void aRowTapPlaysAndTheControlsSeekBarAndBlinkingTimeFollow() {
        open();
        tapRow(1);
        assertSame(screen.playlist.getItem(1), audio.getCurrentItem());
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals("Tone F sharp 4", text(R.id.track_title));
        assertEquals("1:40", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(100000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        settle();
        assertEquals(61000, audio.getCurrentPosition());
        assertEquals("1:01", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        click(R.id.next);
        assertSame(screen.playlist.getItem(2), audio.getCurrentItem());
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.prev);
        assertSame(screen.playlist.getItem(1), audio.getCurrentItem());
        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertEquals("0:00", text(R.id.time_current));
        click(R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());
    }

    @Test
    public void prevAndNextOnlyMoveTheSelectionWhileAnotherListPlays() {
        open();
        Playlist other = new Playlist("other", "", "", "Audio72648",
                Arrays.asList(new AudioItem("third_tone.wav", "Other", "", TrackType.ASSET)));
        audio.setPlaylist(other);
        audio.syncPlaylist();
        screen.playlist.setCurrentIndex(0);

        click(R.id.next);
        click(R.id.next);
        assertEquals(2, screen.playlist.getCurrentIndex());
        click(R.id.prev);
        assertEquals(1, screen.playlist.getCurrentIndex());
        assertNull(audio.getCurrentItem());
        assertSame(other, audio.getPlaylist());
    }

    @Test
    public void aFreshOpenPlaysTheFirstTrackWhenTheServicePausedOnAnotherList() {
        audio.setPlaylist(new Playlist("other", "", "", "Audio72648",
                Arrays.asList(new AudioItem("third_tone.wav", "Other", "", TrackType.ASSET))));
        audio.syncPlaylist();
        audio.onStartCommand(new Intent(audio.getPlayAction(), null, app, AudioService.class), 0, 1);
        audio.onStartCommand(new Intent(audio.getPauseAction(), null, app, AudioService.class), 0, 1);
        idle();

        open();
        assertTrue(screen.playlist.isSamePlaylist(audio.getPlaylist()));
        assertSame(screen.playlist.getItem(0), audio.getCurrentItem());
        assertEquals(PlaybackState.Playing, audio.getState());
    }

    @Test
    public void theModeBoxesAndSubmenusChangeStoreAndShowTheModes() {
        open();
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawableOf(screen.findViewById(R.id.indicator_shuffle)));
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, drawableOf(screen.findViewById(R.id.indicator_repeat)));

        option(R.id.shuffle_mode_off);
        option(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.li.fayrouze.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        assertEquals(PlayOrder.SEQUENTIAL, screen.getPlaylistMode());
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndNeverAnotherTracksText() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(asset("second_tone.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fairuz");
        ShadowMediaMetadataRetriever.addMetadata(asset("second_tone.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1987");
        open();
        contextEntry(1, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone F sharp 4", dialogText(R.id.title_text));
        assertEquals("Fairuz", dialogText(R.id.artist_text));
        assertEquals("1987", dialogText(R.id.year_text));
        assertEquals("A one-second sine tone at 370 Hz.", dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        contextEntry(2, 6);
        assertEquals("Tone A4", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals("A one-second sine tone at 440 Hz.", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStationAndAFailedFetchIsNotRepeated() throws Exception {
        String stream = startStation("12,1,30,100,9,128,Li Beirut");
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + closedPort + "/live";
        openOnAListWithStreams(stream, dead);
        assertEquals(3, screen.getListAdapter().getCount());

        contextEntry(1, 6);
        assertTrue(dialogText(R.id.title_text).endsWith("Li Beirut"));
        assertTrue(dialogText(R.id.shoutcast_text).contains("128"));
        assertEquals("Our station", dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        contextEntry(2, 6);
        assertEquals(dead, screen.lastBadHtml);
        assertEquals("Gone", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        contextEntry(2, 6);
        assertNull(screen.infoTask);
        assertEquals("Gone", dialogText(R.id.title_text));
    }

    @Test
    public void soundsAreSetThroughSetRingtoneServiceOrRefused() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openOnAListWithStreams(startStation(""), "http://127.0.0.1:1/live");

        contextEntry(0, 2);
        Intent answer = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(SetRingtoneService.RINGTONE_SET, answer.getAction());
        contextEntry(1, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextEntry(0, 1);
        assertEquals("Unable to set the ringtone: no external storage.", ShadowToast.getTextOfLatestToast());

        contextEntry(0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone D4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOptionsMenuSharesStopsAndOpensAbout() {
        open();
        tapRow(0);
        assertTrue(option(R.id.share));
        assertEquals("Listening to Tone D4",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(option(R.id.stop));
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertTrue(option(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        assertTrue(option(R.id.about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(about.findViewById(R.id.app_version) != null);
    }

    @Test
    public void theCacheIsBoundWhileStartedAndItsReconcileRedrawsTheList() {
        cache.setStatus("first_tone.wav", CacheState.PLAYING);
        controller = Robolectric.buildActivity(Audio72648.class).setup();
        screen = controller.get();
        idle();
        assertTrue(screen.cacheServiceBound);
        Intent load = shadowOf(app).getNextStartedService();
        while (!load.getComponent().getClassName().equals(AudioCacheLoader.class.getName())) {
            load = shadowOf(app).getNextStartedService();
        }
        assertEquals("Audio72648_cache.dat", load.getStringExtra("com.li.fayrouze.extra.FILENAME"));
        boolean[] redrawn = new boolean[1];
        screen.getListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });

        tasks.runAll();
        assertFalse(redrawn[0]);
        idle();
        assertEquals(CacheState.STOPPED, cache.getStatus("first_tone.wav"));
        assertTrue(redrawn[0]);
        controller.pause().stop();
        assertFalse(screen.cacheServiceBound);
        // Started again, the pass finds nothing to change and leaves the list as it is.
        controller.restart();
        idle();
        redrawn[0] = false;
        tasks.runAll();
        idle();
        assertTrue(screen.cacheServiceBound);
        assertFalse(redrawn[0]);
        controller.pause().stop();
        assertFalse(screen.cacheServiceBound);
    }

    @Test
    public void theStateItsBundleKeysKeepSurvivesARecreation() {
        open();
        screen.setTrackTitle("Paused here");
        contextEntry(1, 6);
        controller.recreate();
        screen = controller.get();
        settle();

        assertEquals("Paused here", text(R.id.track_title));
        assertEquals("Tone F sharp 4", screen.trackInfoTitle);
        assertTrue(screen.showingTrackInfo);
        assertEquals("A one-second sine tone at 370 Hz.", dialogText(R.id.description_text));
    }
}
