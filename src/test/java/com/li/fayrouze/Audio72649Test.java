package com.li.fayrouze;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.DataSetObserver;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Audio72649 opened as the host opens it, with the real AudioService and AudioCacheService bound
 * through the application and every service intent the screen starts delivered to the real service.
 * The bundled tones are registered with the media shadows as 90-second tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72649Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio72649> controller;
    private Audio72649 screen;
    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);
    private boolean holdPage;
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void openTheScreenWithTheRealServices() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : new String[] {"first_tone.wav", "second_tone.wav", "third_tone.wav"}) {
            ShadowMediaPlayer.addMediaInfo(asset(file), new MediaInfo(90000, 0));
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindable(new Intent("com.li.fayrouze.AudioCache.action.START", null, app, AudioCacheService.class),
                cache.onBind(new Intent()));
        audio = Robolectric.buildService(AudioService.class).create().get();
        bindable(new Intent("com.li.fayrouze.audio.action.START", null, app, AudioService.class),
                audio.onBind(new Intent()));
        controller = Robolectric.buildActivity(Audio72649.class).setup();
        screen = controller.get();
        deliver();
    }

    @After
    public void stopServer() {
        release.countDown();
        if (server != null) server.stop(0);
    }

    private DataSource asset(String file) throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd("Audio72649/" + file);
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        return source;
    }

    private void bindable(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }

    /** Hands each intent the screen started to the real service it names; binds are not starts. */
    private void deliver() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
            if (intent.getAction() != null && intent.getAction().endsWith("action.START")) continue;
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            }
            idle();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Long-presses a row and picks the entry titled titleId from the context menu the host shows. */
    private void contextItem(int row, int titleId) {
        ListView list = screen.getListView();
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = screen.getString(titleId);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (title.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu.getListView()).performItemClick(i);
                deliver();
                return;
            }
        }
        throw new AssertionError("no context entry " + title);
    }

    private MenuBuilder optionsMenu() {
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private void option(int id) {
        MenuBuilder menu = optionsMenu();
        screen.onOptionsItemSelected(menu.findItem(id) != null ? menu.findItem(id)
                : new ActionMenuItem(screen, 0, id, 0, 0, ""));
        deliver();
    }

    private Dialog shownDialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** A list with one live stream whose SHOUTcast page the test serves, or fails to serve. */
    private AudioItem liveStream(boolean pageServed) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] page = "12,1,40,100,30,128,Evening Song".getBytes();
        server.createContext("/7.html", ex -> {
            try {
                if (holdPage) release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The test is over.
            }
            ex.sendResponseHeaders(pageServed ? 200 : 404, pageServed ? page.length : -1);
            if (pageServed) ex.getResponseBody().write(page);
            ex.close();
        });
        server.start();
        AudioItem stream = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/",
                "Radio", "The station", TrackType.STREAM);
        screen.playlist = new Playlist("Live", "Live", "", "", Arrays.asList(stream));
        screen.updateListView(screen.getListView());
        idle();
        return stream;
    }

    @Test
    public void launcherOpensTheScreenAndUpReturnsToIt() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home.getListView()).performItemClick(Arrays.asList(HomeActivity.SCREENS).indexOf("Audio72649"));
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio72649.class.getName(), opened.getComponent().getClassName());

        option(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensWithItsPlaylistControlsAndIndicatorsAndPlaysTheFirstTrack() {
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals("Tone E4", ((AudioItem) screen.getListAdapter().getItem(0)).getTitle());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(R.drawable.ic_indicator_shuffle_off, icon(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, icon(R.id.indicator_repeat));
        // A fresh screen and a stopped service: track 0 starts and the controls follow it.
        assertSame(screen.playlist, audio.getPlaylist());
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals("Tone E4", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowTapAndTransportButtonsDriveTheServiceAndTheControlsFollow() {
        int bindings = shadowOf(app).getBoundServiceConnections().size();
        shadowOf(screen.getListView()).performItemClick(1);
        deliver();
        assertSame(screen.playlist.getItem(1), audio.getCurrentItem());
        assertEquals("Tone G sharp 4", text(R.id.track_title));
        assertEquals(90000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        // The user drags the seek bar to 1:05.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle();
        assertEquals(65000, audio.getCurrentPosition());

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("1:05", text(R.id.time_current));
        // While paused the elapsed time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Play goes on from where the track was paused.
        click(R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());
        assertTrue(audio.getCurrentPosition() >= 65000);

        click(R.id.next);
        assertSame(screen.playlist.getItem(2), audio.getCurrentItem());
        click(R.id.prev);
        assertSame(screen.playlist.getItem(1), audio.getCurrentItem());
        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertEquals("0:00", text(R.id.time_current));

        // With another list in the service, Next only moves this list's selection.
        Playlist other = new Playlist("other", "other", "", "", Arrays.asList(screen.playlist.getItem(0)));
        audio.setPlaylist(other);
        int sent = started.size();
        click(R.id.next);
        assertEquals(2, screen.playlist.getCurrentIndex());
        assertEquals(sent, started.size());

        // One bind of each service for the whole session, both released when the screen stops.
        assertEquals(bindings, shadowOf(app).getBoundServiceConnections().size());
        controller.pause().stop();
        assertEquals(bindings - 2, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void indicatorBoxesAndSubmenusChangeAndStoreTheModes() {
        click(R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, screen.getPlaylistMode());
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, icon(R.id.indicator_shuffle));
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        option(R.id.repeat_mode_single);
        option(R.id.shuffle_mode_off);
        assertEquals(RepeatMode.ONE_TRACK, screen.getRepeatMode());
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());
        MenuBuilder menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheBundledTracksTagsAndItsOwnDescription() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(asset("second_tone.wav"), METADATA_KEY_ARTIST, "Fairuz");
        ShadowMediaMetadataRetriever.addMetadata(asset("second_tone.wav"), METADATA_KEY_ALBUM, "Tones");
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog info = shownDialog();
        assertEquals("Tone G sharp 4", text(info, R.id.title_text));
        assertEquals("Fairuz", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("A one-second sine tone at 415 Hz.", text(info, R.id.description_text));
        assertNull(screen.pendingTask);
        assertNull(screen.pendingItem);
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationThenTheNextTrackShowsOnlyItsOwnText() throws Exception {
        liveStream(true);
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = shownDialog();
        assertEquals("Radio\n\nEvening Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("128"));
        assertEquals("The station", text(info, R.id.description_text));
        info.cancel();
        // Robolectric prepares a managed dialog only when it creates it; the host prepares it at
        // every show, so the test lets it be created again.
        screen.removeDialog(2);

        screen.playlist = audio.getPlaylist();
        screen.updateListView(screen.getListView());
        idle();
        contextItem(0, R.string.audio_context_menu_track_info);
        info = shownDialog();
        assertEquals("Tone E4", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A one-second sine tone at 330 Hz.", text(info, R.id.description_text));
    }

    @Test
    public void failedStationFetchIsRememberedAndAMissingItemEndsInTheErrorToast() throws Exception {
        AudioItem stream = liveStream(false);
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = shownDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(stream.getUri(), screen.lastBadHtml);
        info.cancel();

        screen.showDialog(3);
        idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheFetch() throws Exception {
        holdPage = true;
        liveStream(true);
        contextItem(0, R.string.audio_context_menu_track_info);
        InfoTask task = screen.pendingTask;
        assertNotNull(task);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(((AsyncTask<?, ?, ?>) task).isCancelled());
        assertNull(screen.pendingTask);
        assertNull(screen.pendingItem);
    }

    @Test
    public void ringtoneEntriesGoThroughSetRingtoneServiceOrRefuseAndShareSendsTheTrack() throws Exception {
        contextItem(1, R.string.audio_context_menu_share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Tone G sharp 4", shared.getStringExtra(Intent.EXTRA_TEXT));

        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Audio72649", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
        assertEquals("com.li.fayrouze.SetRingtoneService.RINGTONE_SET",
                shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());

        int sent = started.size();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(0, R.string.audio_context_menu_ringtone);
        assertEquals("Unable to set the ringtone: no external storage.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        liveStream(true);
        contextItem(0, R.string.audio_context_menu_notification_sound);
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, started.size());
    }

    @Test
    public void optionsMenuShareStopGoToCurrentAboutAndNoRefreshOnAFixedList() {
        assertNull(optionsMenu().findItem(R.id.refresh));
        option(R.id.share);
        assertEquals("Listening to Tone E4", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        option(R.id.about);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.app_version));
    }

    @Test
    public void cacheServiceIsBoundWhileStartedAndItsReconcileTaskRedrawsTheList() {
        assertSame(cache, screen.cacheService);
        assertTrue(screen.cacheBound);
        boolean requested = false;
        for (Intent intent : started) {
            requested |= "Audio72649_cache.dat".equals(intent.getStringExtra("com.li.fayrouze.extra.FILENAME"));
        }
        assertTrue(requested);
        // Started again, the screen binds anew and the pass runs once the cache service is back.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        cache.setStatus("third_tone.wav", CacheState.PLAYING);
        controller.pause().stop();
        assertFalse(screen.cacheBound);
        controller.restart().resume();
        idle();
        assertTrue(screen.cacheBound);
        boolean[] redrawn = {false};
        screen.getListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        tasks.runAll();
        assertEquals(CacheState.STOPPED, cache.getStatus("third_tone.wav"));
        assertFalse(redrawn[0]);
        idle();
        assertTrue(redrawn[0]);
    }

    @Test
    public void recreationKeepsTheBundleState() throws Exception {
        contextItem(1, R.string.audio_context_menu_track_info);
        shownDialog();
        screen.lastBadHtml = "http://bad.example/";
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("Tone G sharp 4", screen.trackInfoTitle);
        assertEquals("A one-second sine tone at 415 Hz.", screen.trackInfoDescription);
        assertEquals("http://bad.example/", screen.lastBadHtml);
        assertEquals("Tone E4", screen.statusText);
        assertFalse(screen.firstLoad);
        assertEquals("Tone G sharp 4", text(shownDialog(), R.id.title_text));
    }
}
