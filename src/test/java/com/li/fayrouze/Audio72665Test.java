/*
 * Tests for the Audio72665 screen, run in Robolectric. Setup only builds the host and its two
 * services; each test opens the activity itself through open(), with or without a launch intent,
 * or after serviceHoldsAListWithStreams has given the service a list with the screen's id. Tests
 * drive rows, controls, option items and context entries, and then check service state, views,
 * toasts and preferences. started() reads the application's started-service queue, and this test
 * runs SetRingtoneService itself from the intent it finds there.
 */
package com.li.fayrouze;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static com.li.fayrouze.ScreenHost.awaitFetch;
import static com.li.fayrouze.ScreenHost.contextEntry;
import static com.li.fayrouze.ScreenHost.drawable;
import static com.li.fayrouze.ScreenHost.idle;
import static com.li.fayrouze.ScreenHost.openFromHome;
import static com.li.fayrouze.ScreenHost.optionsMenu;
import static com.li.fayrouze.ScreenHost.redraws;
import static com.li.fayrouze.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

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

    /**
     * Used as both id and name of the service's list, so the service holds this screen's playlist.
     */
    private static final String PATH = "Audio72665/playlist_498797_503402_72665";
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio72665> controller;
    private Audio72665 screen;

    @Before
    public void startTheServices() throws Exception {
        // Only AudioService's intents are handed on; the test runs SetRingtoneService itself.
        host = new ScreenHost("Audio72665", 1000, intent -> false);
        audio = host.audio;
        cache = host.cache;
    }

    @After
    public void stopTheStation() {
        host.stop();
    }

    /**
     * A null intent opens the screen the default way. Idling afterwards runs the binding and
     * loading callbacks posted during setup.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(Audio72665.class, intent).setup();
        screen = controller.get();
        idle();
    }

    /** The next intent started for the service, the others passed over. */
    private Intent started(Class<?> service) {
        Intent started;
        // Intents for other services are consumed and dropped. The result is null once the queue
        // runs empty.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !started.getComponent().getClassName().equals(service.getName())) {
        }
        return started;
    }

    /** Track info on a row: waits for its fetch and returns the dialog that follows. */
    private Dialog trackInfo(int row) throws Exception {
        // Argument order here is row then action; 6 is track info.
        contextEntry(screen, row, 6);
        // The fetch runs on its own thread; dialog 3 gives way to dialog 2 on this one.
        awaitFetch();
        // The host prepares a managed dialog on every show; Robolectric's showDialog only when
        // it creates it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Id 2 is the info dialog that replaced the fetch dialog.
        screen.onPrepareDialog(2, dialog);
        return dialog;
    }

    /** The service already holds this screen's list (same id) with two streams and a tone. */
    private void serviceHoldsAListWithStreams() throws Exception {
        // Row 0 is a live station, row 1 points at port 1 on localhost where no station answers,
        // and row 2 is a bundled tone.
        audio.setPlaylist(new Playlist(PATH, PATH, "", "Audio72665", Arrays.asList(
                new AudioItem(host.station("12,1,40,100,9,128,Li Beirut") + "/;", "Station",
                        "On air", TrackType.STREAM),
                new AudioItem("http://127.0.0.1:1/;", "Silent", "Off air", TrackType.STREAM),
                new AudioItem("second_tone.wav", "Tone B4", "A tone.", TrackType.ASSET))));
        // The list is synced before the screen opens, so the screen opens onto the list the
        // service already holds.
        audio.syncPlaylist();
        open(null);
    }

    @Test
    public void opensFromTheLauncherAndUpReturnsToIt() {
        // The launcher entry is found by this screen's position in HomeActivity.SCREENS.
        Intent chosen = openFromHome(Arrays.asList(HomeActivity.SCREENS).indexOf("Audio72665"));
        assertEquals(Audio72665.class.getName(), chosen.getComponent().getClassName());
        open(chosen);

        assertTrue(host.option(screen, android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // Up restarts HomeActivity with CLEAR_TOP set.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensWithItsPlaylistBackgroundControlsAndIndicators() {
        open(null);
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals("Tone B4", ((AudioItem) screen.getListAdapter().getItem(1)).getTitle());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        // Play is the visible button, so the service was not started on open.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertNotNull(shadowOf(screen.findViewById(R.id.stop)).getOnClickListener());
    }

    @Test
    public void rowTapAndButtonsDriveTheServiceAndTheControlsFollow() {
        open(null);
        // Row 1 is Tone B4. Its 1000 ms length sets the bar's maximum to 1000 and the total to
        // 0:01.
        shadowOf(screen.getListView()).performItemClick(1);
        host.deliver();
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals("Tone B4", text(screen.getWindow().getDecorView(), R.id.track_title));
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(1000, bar.getMax());
        assertEquals("0:01", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        host.click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        View elapsed = screen.findViewById(R.id.time_current);
        Set<Integer> seen = new HashSet<>();
        // Two 500 ms steps while paused must see both visible and invisible, whichever phase the
        // blink starts in.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            seen.add(elapsed.getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);

        // A user drag to 600 seeks the service to 600 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 600, true);
        idle();
        assertEquals(600, audio.getCurrentPosition());
        host.click(screen, R.id.next);
        assertEquals("third_tone.wav", audio.getCurrentItem().getUri());
        host.click(screen, R.id.prev);
        assertEquals("second_tone.wav", audio.getCurrentItem().getUri());
        host.click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        // Stopping resets the bar and the elapsed text to zero.
        assertEquals(0, bar.getProgress());
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // After 1.5 s the elapsed time is still visible, so stopping ends the blinking.
        assertEquals(View.VISIBLE, elapsed.getVisibility());

        // Another list plays: next and previous move only this screen's selection.
        audio.setPlaylist(new Playlist("other", "", "", null, Arrays.asList(
                new AudioItem("first_tone.wav", "Other", "", TrackType.ASSET))));
        // Next moves the screen's index from 1 to 2 and sends nothing, so the service stays
        // stopped.
        host.click(screen, R.id.next);
        assertEquals(2, screen.playlist.getCurrentIndex());
        assertEquals(PlaybackState.Stopped, audio.getState());
    }

    @Test
    public void indicatorBoxesAndMenusChangeAndStoreTheModes() {
        open(null);
        host.click(screen, R.id.indicator_shuffle_box);
        host.click(screen, R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(screen, R.id.indicator_repeat));
        assertEquals(PlayOrder.SHUFFLE, audio.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());

        // The option returns true when the screen handles it. The repeat mode reaches both the
        // stored preference and the service.
        assertTrue(host.option(screen, R.id.repeat_mode_all));
        host.option(screen, R.id.shuffle_mode_off);
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.li.fayrouze.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        MenuBuilder menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // The bundled list is not expandable, so it has no Refresh item.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void trackInfoShowsTagsOrStationInfoAndNeverAnotherTracksText() throws Exception {
        // The artist tag is set on the tone at row 2 of the service's list.
        ShadowMediaMetadataRetriever.addMetadata(host.tone("second_tone.wav"), METADATA_KEY_ARTIST, "Fairuz");
        serviceHoldsAListWithStreams();

        Dialog dialog = trackInfo(0);
        assertTrue(dialog.isShowing());
        // The station's name ends the title, and its stats include 128.
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.title_text).endsWith("Li Beirut"));
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.shoutcast_text).contains("128"));
        // Dismissing here stops the next trackInfo from reading this dialog.
        dialog.dismiss();

        // The failed fetch shows the station's own text and marks the page bad.
        dialog = trackInfo(1);
        // The unreachable station shows the item's own title, "Silent".
        assertEquals("Silent", text(dialog.getWindow().getDecorView(), R.id.title_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("http://127.0.0.1:1/;", screen.lastBadHtml);
        dialog.dismiss();

        dialog = trackInfo(2);
        assertEquals("Fairuz", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("A tone.", text(dialog.getWindow().getDecorView(), R.id.description_text));
        // A tone shows its tagged artist and its item description, with the station text hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void contextMenuSetsSoundsThroughSetRingtoneServiceRefusesAndShares() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        serviceHoldsAListWithStreams();
        // Row 2 is the tone and 3 sets the alarm. The host does not pass this intent on, so the
        // test runs the service on it itself.
        contextEntry(screen, 2, 3);
        Robolectric.buildIntentService(SetRingtoneService.class, started(SetRingtoneService.class)).create()
                .handleIntent();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Row 0 is a stream, so the notification sound is refused with the formatted message.
        contextEntry(screen, 0, 2);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextEntry(screen, 2, 3);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Neither refusal queued an intent for SetRingtoneService.
        assertNull(started(SetRingtoneService.class));

        // Sharing row 2 names Tone B4 in the text.
        contextEntry(screen, 2, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsShareStopGoToCurrentAndAbout() {
        open(null);
        // Row 0 is Tone G4, and each option below must report itself handled.
        shadowOf(screen.getListView()).performItemClick(0);
        host.deliver();
        assertTrue(host.option(screen, R.id.share));
        assertEquals("Listening to Tone G4",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(host.option(screen, R.id.stop));
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertTrue(host.option(screen, R.id.goto_current_track));
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        assertTrue(host.option(screen, R.id.about));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.app_version));
    }

    @Test
    public void cacheServiceIsBoundAndItsReconcileTaskRedrawsTheList() {
        // A PLAYING mark on a track the service does not play; the task is held until the
        // connections are done, so its own redraw can be told apart.
        cache.setStatus("second_tone.wav", CacheState.PLAYING);
        List<Runnable> background = new ArrayList<>();
        // The screen's AsyncTasks are collected here instead of run, so the test decides when the
        // reconcile runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        open(null);
        assertTrue(screen.cacheServiceBound);
        // Binding asked the cache service to load this screen's file.
        assertEquals("Audio72665_cache.dat", cache.loadingFile);
        int[] redraws = redraws(screen.getListAdapter());
        // Exactly one task was queued by the time setup finished.
        assertEquals(1, background.size());
        background.get(0).run();
        idle();
        assertEquals(CacheState.STOPPED, cache.getStatus("second_tone.wav"));
        // The reconcile's own change produces exactly one redraw.
        assertEquals(1, redraws[0]);
        // Pausing and stopping unbinds the cache service.
        controller.pause().stop();
        assertFalse(screen.cacheServiceBound);
    }

    @Test
    public void bundleStateSurvivesARecreation() throws Exception {
        open(null);
        shadowOf(screen.getListView()).performItemClick(1);
        host.deliver();
        // Row 1 (Tone B4) plays, and then the info for row 0 (Tone G4) is opened and left showing.
        trackInfo(0);
        controller.recreate();
        screen = controller.get();
        idle();
        assertTrue(screen.showingTrackInfo);
        // After recreation the info stays open with G4's title, while the player still shows B4.
        assertEquals("Tone G4", screen.trackTitle);
        assertEquals("Tone B4", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("Tone G4", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text));
    }
}
