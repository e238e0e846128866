package com.li.fayrouze;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.DataSetObserver;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Audio72665 run as the host runs it: the real AudioService and AudioCacheService bound through
 * the application with their own binders, the intents the screen starts delivered to the real
 * services, the screen's bundled tones registered with the MediaPlayer shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72665Test {

    private static final String PATH = "Audio72665/playlist_498797_503402_72665";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio72665> controller;
    private Audio72665 screen;
    private HttpServer station;

    @Before
    public void startTheServices() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : new String[] {"first_tone.wav", "second_tone.wav", "third_tone.wav"}) {
            ShadowMediaPlayer.addMediaInfo(asset(tone), new MediaInfo(1000, 0));
        }
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        bindable(new Intent("com.li.fayrouze.AudioCache.action.START", null, app, AudioCacheService.class),
                cache.onBind(new Intent()));
        audio = Robolectric.buildService(AudioService.class).create().get();
        bindable(new Intent(AudioService.ACTION_START, null, app, AudioService.class), audio.onBind(new Intent()));
    }

    @After
    public void stopTheStation() {
        if (station != null) station.stop(0);
    }

    private DataSource asset(String tone) throws Exception {
        AssetFileDescriptor fd = app.getAssets().openFd("Audio72665/" + tone);
        fd.close();
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }

    private void bindable(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio72665.class, intent).setup();
        screen = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next intent started for the service, the others passed over. */
    private Intent started(Class<?> service) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !started.getComponent().getClassName().equals(service.getName())) {
        }
        return started;
    }

    /** Hands the intents the screen started to the real AudioService, as the host does. */
    private void deliver() {
        Intent started;
        while ((started = started(AudioService.class)) != null) {
            audio.onStartCommand(started, 0, 1);
            idle();
        }
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private boolean option(int id) {
        boolean handled = screen.onOptionsItemSelected(new ActionMenuItem(screen, 0, id, 0, 0, ""));
        deliver();
        return handled;
    }

    /** Builds the row's context menu as the host does on a long press and selects its item of the group. */
    private void contextItem(int group, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateContextMenu(menu, screen.getListView(), new AdapterView.AdapterContextMenuInfo(null, row, row));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private int drawable(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Track info on a row: waits for its fetch and returns the dialog that follows. */
    private Dialog trackInfo(int row) throws Exception {
        contextItem(6, row);
        // The fetch runs on its own thread; dialog 3 gives way to dialog 2 on this one.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            Thread.sleep(10);
            idle();
        }
        // The host prepares a managed dialog on every show; Robolectric's showDialog only when
        // it creates it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        screen.onPrepareDialog(2, dialog);
        return dialog;
    }

    /** The service already holds this screen's list (same id) with two streams and a tone. */
    private void serviceHoldsAListWithStreams() throws Exception {
        station = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        station.createContext("/7.html", exchange -> {
            byte[] body = "12,1,40,100,9,128,Li Beirut".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        station.start();
        audio.setPlaylist(new Playlist(PATH, PATH, "", "Audio72665", Arrays.asList(
                new AudioItem("http://127.0.0.1:" + station.getAddress().getPort() + "/;", "Station",
                        "On air", TrackType.STREAM),
                new AudioItem("http://127.0.0.1:1/;", "Silent", "Off air", TrackType.STREAM),
                new AudioItem("second_tone.wav", "Tone B4", "A tone.", TrackType.ASSET))));
        audio.syncPlaylist();
        open(null);
    }

    @Test
    public void opensFromTheLauncherAndUpReturnsToIt() {
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        shadowOf(home.getListView()).performItemClick(Arrays.asList(HomeActivity.SCREENS).indexOf("Audio72665"));
        Intent chosen = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio72665.class.getName(), chosen.getComponent().getClassName());
        open(chosen);

        assertTrue(option(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensWithItsPlaylistBackgroundControlsAndIndicators() {
        open(null);
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals("Tone B4", ((AudioItem) screen.getListAdapter().getItem(1)).getTitle());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(R.id.indicator_repeat));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNotNull(shadowOf(screen.findViewById(R.id.stop)).getOnClickListener());
    }

    @Test
    public void rowTapAndButtonsDriveTheServiceAndTheControlsFollow() {
        open(null);
        shadowOf(screen.getListView()).performItemClick(1);
        deliver();
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals("Tone B4", text(screen.getWindow().getDecorView(), R.id.track_title));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(1000, bar.getMax());
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        View elapsed = screen.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(elapsed.getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);

        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        idle();
        assertEquals(600, audio.getCurrentPosition());
        click(R.id.next);
        assertEquals("third_tone.wav", audio.getCurrentItem().getUri());
        click(R.id.prev);
        assertEquals("second_tone.wav", audio.getCurrentItem().getUri());
        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        // Another list plays: next and previous move only this screen's selection.
        audio.setPlaylist(new Playlist("other", "", "", null, Arrays.asList(
                new AudioItem("first_tone.wav", "Other", "", TrackType.ASSET))));
        click(R.id.next);
        assertEquals(2, screen.playlist.getCurrentIndex());
        assertEquals(PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void indicatorBoxesAndMenusChangeAndStoreTheModes() {
        open(null);
        click(R.id.indicator_shuffle_box);
        click(R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(R.id.indicator_repeat));
        assertEquals(PlayOrder.SHUFFLE, audio.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());

        assertTrue(option(R.id.repeat_mode_all));
        option(R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.li.fayrouze.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // The bundled list is not expandable, so it has no Refresh item.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void trackInfoShowsTagsOrStationInfoAndNeverAnotherTracksText() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(asset("second_tone.wav"), METADATA_KEY_ARTIST, "Fairuz");
        serviceHoldsAListWithStreams();

        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.title_text).endsWith("Li Beirut"));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).contains("128"));
        dialog.dismiss();

        // The failed fetch shows the station's own text and marks the page bad.
        dialog = trackInfo(1);
        assertEquals("Silent", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("http://127.0.0.1:1/;", screen.lastHtml);
        dialog.dismiss();

        dialog = trackInfo(2);
        assertEquals("Fairuz", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("A tone.", text(dialog.getWindow().getDecorView(), R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void contextMenuSetsSoundsThroughSetRingtoneServiceRefusesAndShares() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serviceHoldsAListWithStreams();
        contextItem(3, 2);
        Robolectric.buildIntentService(SetRingtoneService.class, started(SetRingtoneService.class)).create()
                .handleIntent();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        contextItem(2, 0);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(3, 2);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(started(SetRingtoneService.class));

        contextItem(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsShareStopGoToCurrentAndAbout() {
        open(null);
        shadowOf(screen.getListView()).performItemClick(0);
        deliver();
        assertTrue(option(R.id.share));
        assertEquals("Listening to Tone G4",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(option(R.id.stop));
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertTrue(option(R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertTrue(option(R.id.about));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.app_version));
    }

    @Test
    public void cacheServiceIsBoundAndItsReconcileTaskRedrawsTheList() {
        // A PLAYING mark on a track the service does not play; the task is held until the
        // connections are done, so its own redraw can be told apart.
        cache.setStatus("second_tone.wav", CacheState.PLAYING);
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        open(null);
        assertTrue(screen.cacheServiceBound);
        assertEquals("Audio72665_cache.dat", cache.loadingFile);
        int[] redraws = {0};
        screen.getListAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        assertEquals(1, background.size());
        background.get(0).run();
        idle();
        assertEquals(CacheState.STOPPED, cache.getStatus("second_tone.wav"));
        assertEquals(1, redraws[0]);
        controller.pause().stop();
        assertFalse(screen.cacheServiceBound);
    }

    @Test
    public void bundleStateSurvivesARecreation() throws Exception {
        open(null);
        shadowOf(screen.getListView()).performItemClick(1);
        deliver();
        trackInfo(0);
        controller.recreate();
        screen = controller.get();
        idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Tone G4", screen.trackTitle);
        assertEquals("Tone B4", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("Tone G4", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }
}
