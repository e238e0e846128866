/*
 * Runs the Audio72648 screen under Robolectric against the real audio and cache services that
 * ScreenHost owns, and checks launching, playback controls, play modes, track-info dialogs, sound
 * entries, the options menu, cache binding and recreation. Setup sends every AsyncTask to a paused
 * executor, so a test decides when background work runs by calling tasks.runAll(). Each user
 * action is followed by host.deliver(), and only then are the service and the views checked;
 * skipping the deliver would leave the intents the screen started undelivered. host.stop() runs
 * after every test.
 */
package com.li.fayrouze;

import static com.li.fayrouze.ScreenHost.drawable;
import static com.li.fayrouze.ScreenHost.idle;
import static com.li.fayrouze.ScreenHost.openFromHome;
import static com.li.fayrouze.ScreenHost.optionsMenu;
import static com.li.fayrouze.ScreenHost.redraws;
import static com.li.fayrouze.ScreenHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;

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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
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

    /**
     * Used as both the id and the name of the three-item list that openOnAListWithStreams places
     * in the service before the screen opens.
     */
    private static final String LIST_ID = "Audio72648/playlist_498797_503402_72648";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tasks queued here run only on tasks.runAll(), so the cache test can look at the list both
     * before and after the reconcile pass.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private ScreenHost host;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio72648> controller;
    private Audio72648 screen;

    @Before
    public void bindTheServices() throws Exception {
        // Must run before the host and the activity exist, so that every task they submit lands in
        // the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        // The tone length is 100000 ms, which the tests read as "1:40" and as the seek bar
        // maximum. The filter answers false for every intent, so no intent is held back.
        // SetRingtoneService is passed here as well, and the sound test expects its broadcast
        // straight after the menu entry.
        host = new ScreenHost("Audio72648", 100000, intent -> false, SetRingtoneService.class);
        // The host gets the same executor that the AsyncTask shadow uses.
        host.tasks = tasks;
        audio = host.audio;
        cache = host.cache;
    }

    @After
    public void stopTheStation() {
        // Stops the host after every test, so nothing it started carries into the next test.
        host.stop();
    }

    private Audio72648 open() {
        // setup() drives the activity through create, start and resume. The deliver that follows
        // hands the service intents from those callbacks to the real services before anything is
        // checked.
        controller = Robolectric.buildActivity(Audio72648.class).setup();
        screen = controller.get();
        host.deliver();
        return screen;
    }

    private void tapRow(int position) {
        // Without the deliver, the play request from the tap would never reach AudioService.
        shadowOf(screen.getListView()).performItemClick(position);
        host.deliver();
    }

    private void contextEntry(int position, int group) {
        // The tests pair group 6 with the track-info dialog, 4 with share, 1 with the ringtone and
        // 3 with the alarm sound.
        ScreenHost.contextEntry(screen, position, group);
        host.deliver();
    }

    /** The host prepares a managed dialog on every show; the shadow only when it creates it. */
    private String dialogText(int id) {
        // Dialog 2 is the track-info dialog. Preparing it again refreshes its views from the
        // screen's current info, so a second showing reflects the newer row.
        screen.onPrepareDialog(2, ShadowDialog.getLatestDialog());
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Hidden views give null, so assertNull(dialogText(...)) means the field is not visible,
        // not that it is empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The service already holds this screen's list with two streams; the screen takes it over. */
    private void openOnAListWithStreams(String stream, String deadStream) {
        // Row 0 is a bundled asset, row 1 a live stream with its own description and row 2 a
        // stream whose fetch is meant to fail.
        audio.setPlaylist(new Playlist(LIST_ID, LIST_ID, "", "Audio72648", Arrays.asList(
                new AudioItem("first_tone.wav", "Tone D4", "", TrackType.ASSET),
                new AudioItem(stream, "Radio", "Our station", TrackType.STREAM),
                new AudioItem(deadStream, "Gone", "", TrackType.STREAM))));
        // Syncing before open() means the service already holds this list when the screen binds.
        audio.syncPlaylist();
        open();
    }

    @Test
    public void theLauncherOpensTheScreenAndUpReturnsToIt() {
        // Launcher position 1 must start this activity.
        assertEquals(Audio72648.class.getName(), openFromHome(1).getComponent().getClassName());

        // The short-circuit opens the screen before Up is selected on it.
        assertTrue(open() != null && host.option(screen, android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP makes Up return to the home screen already on the stack instead of stacking a
        // new one.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensWithItsPlaylistBackgroundControlsAndModeIndicators() {
        open();
        // The three rows come from the screen's own bundled list. The service is checked to hold
        // the same list.
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals("Tone F sharp 4", ((AudioItem) screen.getListAdapter().getItem(1)).getTitle());
        assertTrue(screen.playlist.isSamePlaylist(audio.getPlaylist()));
        assertEquals(R.drawable.audio72648_background_image, drawable(screen, R.id.background_image));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
    }

    @Test
    public void aRowTapPlaysAndTheControlsSeekBarAndBlinkingTimeFollow() {
        open();
        tapRow(1);
        assertSame(screen.playlist.getItem(1), audio.getCurrentItem());
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals("Tone F sharp 4", text(screen, R.id.track_title));
        // 100000 ms is 100 s, shown as 1:40.
        assertEquals("1:40", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(100000, bar.getMax());
        // fromUser is true, so the change counts as a drag and seeks the service: 61000 ms shows
        // as 1:01.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 61000, true);
        host.deliver();
        assertEquals(61000, audio.getCurrentPosition());
        assertEquals("1:01", text(screen, R.id.time_current));

        host.click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        // While paused the elapsed time toggles every 500 ms: hidden at 500 ms, shown at 1000 ms,
        // and hidden again after the third step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Pressing next while the time is blinking must show it again and stop the blink, as the
        // checks at 169 and 171 require.
        host.click(screen, R.id.next);
        assertSame(screen.playlist.getItem(2), audio.getCurrentItem());
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        host.click(screen, R.id.prev);
        assertSame(screen.playlist.getItem(1), audio.getCurrentItem());
        host.click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertEquals("0:00", text(screen, R.id.time_current));
        // Once stopped, the time stays visible over two half-second steps.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        host.click(screen, R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());
    }

    @Test
    public void prevAndNextOnlyMoveTheSelectionWhileAnotherListPlays() {
        // The service holds another list. Prev and next must then move only the screen's own index
        // (0 to 2 to 1), with no track started and the service's list left in place.
        open();
        Playlist other = new Playlist("other", "", "", "Audio72648",
                Arrays.asList(new AudioItem("third_tone.wav", "Other", "", TrackType.ASSET)));
        audio.setPlaylist(other);
        audio.syncPlaylist();
        screen.playlist.setCurrentIndex(0);

        host.click(screen, R.id.next);
        host.click(screen, R.id.next);
        assertEquals(2, screen.playlist.getCurrentIndex());
        host.click(screen, R.id.prev);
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
        // Runs the main looper so the play and pause commands settle before the screen opens.
        idle();

        open();
        assertTrue(screen.playlist.isSamePlaylist(audio.getPlaylist()));
        assertSame(screen.playlist.getItem(0), audio.getCurrentItem());
        assertEquals(PlaybackState.Playing, audio.getState());
    }

    @Test
    public void theModeBoxesAndSubmenusChangeStoreAndShowTheModes() {
        open();
        // Each box click changes the mode, shows a toast and swaps the indicator image.
        host.click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        // Two clicks from off must end at ALL_TRACKS.
        host.click(screen, R.id.indicator_repeat_box);
        host.click(screen, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));

        host.option(screen, R.id.shuffle_mode_off);
        host.option(screen, R.id.repeat_mode_single);
        // The repeat mode is stored by enum name under REPEAT_MODE in the
        // "com.li.fayrouze.AudioActivity" preferences.
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.li.fayrouze.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        assertEquals(PlayOrder.SEQUENTIAL, screen.getPlaylistMode());
        MenuBuilder menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        // No refresh entry is offered for this screen's list.
        assertNull(menu.findItem(R.id.refresh));
    }

    @Test
    public void trackInfoShowsABundledTracksTagsAndNeverAnotherTracksText() throws Exception {
        // The tags are keyed to the resolved path of the row-1 tone, so only that row gets an
        // artist and a year.
        ShadowMediaMetadataRetriever.addMetadata(host.tone("second_tone.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fairuz");
        ShadowMediaMetadataRetriever.addMetadata(host.tone("second_tone.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1987");
        open();
        contextEntry(1, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone F sharp 4", dialogText(R.id.title_text));
        assertEquals("Fairuz", dialogText(R.id.artist_text));
        assertEquals("1987", dialogText(R.id.year_text));
        assertEquals("A one-second sine tone at 370 Hz.", dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // Row 2 has no tags, so its artist stays hidden instead of showing row 1's.
        contextEntry(2, 6);
        assertEquals("Tone A4", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.artist_text));
        assertEquals("A one-second sine tone at 440 Hz.", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsStationAndAFailedFetchIsNotRepeated() throws Exception {
        // The host serves a station page for this URL. The test expects the station's name and the
        // 128 from that string to appear in the dialog.
        String stream = host.station("12,1,30,100,9,128,Li Beirut") + "/live";
        int closedPort;
        // Port 0 asks the OS for a free port. Closing the socket leaves connections to it refused,
        // which gives a stream that can never be fetched.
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
        // A failed fetch records the stream URL in lastBadHtml, and the dialog falls back to the
        // item's own title.
        assertEquals(dead, screen.lastBadHtml);
        assertEquals("Gone", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Asking again for the same failed URL starts no new fetch (infoTask stays null), yet
        // still shows the item's title.
        contextEntry(2, 6);
        assertNull(screen.infoTask);
        assertEquals("Gone", dialogText(R.id.title_text));
    }

    @Test
    public void soundsAreSetThroughSetRingtoneServiceOrRefused() throws Exception {
        // Media-store calls made while a sound is being set go to this test provider.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openOnAListWithStreams(host.station("") + "/live", "http://127.0.0.1:1/live");

        contextEntry(0, 2);
        assertEquals(SetRingtoneService.RINGTONE_SET, host.lastBroadcast().getAction());
        contextEntry(1, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        // With storage removed, the ringtone entry is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextEntry(0, 1);
        assertEquals("Unable to set the ringtone: no external storage.", ShadowToast.getTextOfLatestToast());

        contextEntry(0, 4);
        // Share starts ACTION_SEND with the row's title in the text.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone D4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOptionsMenuSharesStopsAndOpensAbout() {
        open();
        // Playing row 0 gives share a track to name.
        tapRow(0);
        assertTrue(host.option(screen, R.id.share));
        assertEquals("Listening to Tone D4",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(host.option(screen, R.id.stop));
        assertEquals(PlaybackState.Stopped, audio.getState());
        // After stop, going to the current track finds none and shows a toast.
        assertTrue(host.option(screen, R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        assertTrue(host.option(screen, R.id.about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(about.findViewById(R.id.app_version) != null);
    }

    @Test
    public void theCacheIsBoundWhileStartedAndItsReconcileRedrawsTheList() {
        // Marked PLAYING before the screen exists, so the reconcile pass on start has a stale
        // status to reset to STOPPED.
        cache.setStatus("first_tone.wav", CacheState.PLAYING);
        // Built without open(), so nothing is delivered. idle() only runs the main looper.
        controller = Robolectric.buildActivity(Audio72648.class).setup();
        screen = controller.get();
        idle();
        assertTrue(screen.cacheServiceBound);
        // Other started services come first, so the loop skips to the AudioCacheLoader intent and
        // checks its cache file name.
        Intent load = shadowOf(app).getNextStartedService();
        while (!load.getComponent().getClassName().equals(AudioCacheLoader.class.getName())) {
            load = shadowOf(app).getNextStartedService();
        }
        assertEquals("Audio72648_cache.dat", load.getStringExtra("com.li.fayrouze.extra.FILENAME"));
        // redraws[0] counts list redraws from this point on.
        int[] redraws = redraws(screen.getListAdapter());

        // The pass runs off the main thread. Its redraw is posted, so the count stays 0 until the
        // main looper idles.
        tasks.runAll();
        assertEquals(0, redraws[0]);
        idle();
        assertEquals(CacheState.STOPPED, cache.getStatus("first_tone.wav"));
        assertTrue(redraws[0] > 0);
        // Stopping the screen unbinds the cache service.
        controller.pause().stop();
        assertFalse(screen.cacheServiceBound);
        // Started again, the pass finds nothing to change and leaves the list as it is.
        controller.restart();
        idle();
        // The count is reset after the restart, so only the second pass is measured.
        redraws[0] = 0;
        tasks.runAll();
        idle();
        assertTrue(screen.cacheServiceBound);
        assertEquals(0, redraws[0]);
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
        host.deliver();

        assertEquals("Paused here", text(screen, R.id.track_title));
        assertEquals("Tone F sharp 4", screen.trackInfoTitle);
        assertTrue(screen.showingTrackInfo);
        assertEquals("A one-second sine tone at 370 Hz.", dialogText(R.id.description_text));
    }
}
