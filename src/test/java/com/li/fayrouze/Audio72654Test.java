/*
 * Tests for the Audio72654 screen, run in Robolectric. Each test starts from the same setup: the
 * ScreenHost is built, the activity is created, the intents started during creation are delivered,
 * and the serial AsyncTask queue is drained, so the screen and its services are settled before any
 * test acts. Tests then act through list clicks, control clicks, option items and context items,
 * calling host.deliver() after any action that starts an intent. Only after that do they read
 * service state, views, toasts, broadcasts or preferences. The fields hold the host, its two
 * services, the activity controller and the intents from setup; every test shares them.
 */
package com.li.fayrouze;

import static com.li.fayrouze.ScreenHost.TONES;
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Audio72654 as the host runs it: the real AudioService and AudioCacheService bound, the intents
 * the screen starts handed to their services, the bundled tones registered with the media shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72654Test {

    /**
     * The Robolectric application; tests use it to read shared preferences, send the playlist
     * broadcast and inspect services it started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio72654> controller;
    private Audio72654 screen;
    /**
     * The intents handed over during setup; only the cache test reads them, to find the request
     * for this screen's cache file.
     */
    private List<Intent> opened;

    @Before
    public void openTheScreen() throws Exception {
        // The predicate answers false for every intent it is given; the two classes are passed to
        // the host along with the screen name and 60000.
        host = new ScreenHost("Audio72654", 60000, intent -> false,
                Audio72654_PlaylistManager.class, SetRingtoneService.class);
        audio = host.audio;
        cache = host.cache;
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // onCreate's service binding and list loading have already been requested.
        controller = Robolectric.buildActivity(Audio72654.class).setup();
        screen = controller.get();
        // Delivery has to come before the wait below, so the services have acted on the intents
        // from creation before their answers are awaited.
        opened = host.deliver();
        finishBackgroundWork();
    }

    @After
    public void stopTheStation() {
        // @After runs even when a test fails, so the host is stopped after every test.
        host.stop();
    }

    /** Waits for the tasks the screen started (they run one after another) and delivers their results. */
    private static void finishBackgroundWork() throws Exception {
        // SERIAL_EXECUTOR runs its tasks one at a time in the order they were queued, so this
        // countdown can only fire once every task queued before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 20-second bound turns a task that never ends into a failure instead of a hung run.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Idling the main looper runs what the finished tasks posted back, such as their
        // onPostExecute results.
        idle();
    }

    /** The three bundled tones and a live stream on 127.0.0.1, handed over as the manager hands a loaded list. */
    private String loadListWithAStation() throws Exception {
        // The returned base URL gets "/live" appended. The station's body supplies the "Li Beirut"
        // and "12" that the track-info test later expects.
        String stream = host.station("<body>12,1,40,100,9,128,Li Beirut</body>") + "/live";
        // Copying the screen's three tracks first puts the stream at index 3, which is the row the
        // stream tests use.
        List<AudioItem> items = new ArrayList<>(screen.playlist.getTracks());
        items.add(new AudioItem(stream, "Example live stream", "A live stream.", TrackType.STREAM));
        // Reusing the screen playlist's id, name and folder makes the new list replace the
        // screen's own.
        Audio72654_PlaylistManager.setCurrentPlaylist(new Playlist(screen.playlist.getId(),
                screen.playlist.getName(), "", screen.playlist.getFolder(), items));
        app.sendBroadcast(new Intent("com.li.fayrouze.Audio72654.PlaylistManager.broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT));
        host.deliver();
        // Four rows (three tones plus the stream) show that the screen took the broadcast list.
        assertEquals(4, screen.getListAdapter().getCount());
        return stream;
    }

    /**
     * The item id is the row and the group id picks the action. Going by the tests: group 1 is
     * ringtone, 2 notification sound, 3 alarm, 4 share, and 6 track info.
     */
    private void contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Track info on a row: waits for the fetch dialog 3 started and returns dialog 2's view. */
    private View trackInfo(int row) throws Exception {
        contextItem(6, row);
        // The fetch behind dialog 3 runs on the serial executor, so waiting for it lets its result
        // replace dialog 3 with the info dialog.
        finishBackgroundWork();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The host prepares a managed dialog on every show; Robolectric only when it creates it.
        screen.onPrepareDialog(2, dialog);
        // The scroll view is the root that the text lookups search in.
        return dialog.findViewById(R.id.scrollview);
    }

    private void pressOk() {
        ScreenHost.pressPositiveButton();
        // Checking showingTrackInfo proves the positive button closed the info, so the next
        // trackInfo call starts from a closed state.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void theLauncherOpensTheScreenAndUpReturnsToIt() {
        // Entry 3 of the launcher's list opens this screen.
        assertEquals(Audio72654.class.getName(), openFromHome(3).getComponent().getClassName());

        // Up is handled (the option returns true), starts HomeActivity, and finishes this screen.
        assertTrue(host.option(screen, android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensWithItsPlaylistBackgroundControlsAndModes() {
        // Three rows are the bundled tones; row 1 is Tone A4.
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals("Tone A4", ((AudioItem) screen.getListAdapter().getItem(1)).getTitle());
        // The first open hands the list to the idle service, which plays its first track.
        assertSame(screen.playlist, audio.getPlaylist());
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals("Tone F4", text(screen, R.id.track_title));
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Robolectric starts each test with empty preferences, so both indicators show their off
        // images.
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        // Its list has no entry to expand, so there is nothing to refresh.
        assertNull(optionsMenu(screen).findItem(R.id.refresh));
    }
    @Test
    public void aRowTapAndTheControlsDrivePlaybackThroughTheService() {
        // Row 1 is Tone A4. Delivery passes the resulting intent to the service before its state
        // is read.
        shadowOf(screen.getListView()).performItemClick(1);
        host.deliver();
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals("Tone A4", text(screen, R.id.track_title));
        // A total of 1:00 is the 60000 ms duration formatted as minutes and seconds.
        assertEquals("1:00", text(screen, R.id.time_total));

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser true marks this as a drag by the user, so the screen seeks the service; 30000
        // ms formats as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(screen, R.id.time_current));

        host.click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        // While paused, the elapsed time toggles visibility; after 500 ms it must differ from what
        // it was before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != elapsed.getVisibility());

        host.click(screen, R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());
        // Resuming play leaves the elapsed time visible instead of blinking.
        assertEquals(View.VISIBLE, elapsed.getVisibility());
        host.click(screen, R.id.next);
        // Next moves from A4 (index 1) to C5 (index 2), and prev returns to index 1.
        assertEquals("Tone C5", text(screen, R.id.track_title));
        host.click(screen, R.id.prev);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        host.click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        // Stopping clears the title.
        assertEquals("", text(screen, R.id.track_title));

        // Another list is playing: prev moves only this screen's list, and no intent goes out.
        audio.setPlaylist(new Playlist("other", "other", "", "", new ArrayList<AudioItem>()));
        host.click(screen, R.id.prev);
        // The screen's own index goes from 1 to 0.
        assertEquals(0, screen.playlist.getCurrentIndex());
        assertNull(shadowOf(app).getNextStartedService());
    }
    @Test
    public void theIndicatorsAndTheMenusChangeAndStoreTheModes() {
        // One click on each box: shuffle goes from off to on, and repeat goes from off to one
        // track.
        host.click(screen, R.id.indicator_shuffle_box);
        host.click(screen, R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(screen, R.id.indicator_repeat));
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());
        assertEquals(PlayOrder.SHUFFLE, audio.getPlayOrder());
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());

        MenuBuilder menu = optionsMenu(screen);
        // Selecting the items directly bypasses any menu click handling and changes the modes
        // through the screen's handler.
        screen.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(menu.findItem(R.id.shuffle_mode_off));
        // The repeat mode is stored as its enum name under REPEAT_MODE in this preferences file.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.li.fayrouze.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertEquals(PlayOrder.SEQUENTIAL, screen.playlist.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));
        // A fresh menu is fetched, so its checked states reflect the new modes rather than the
        // earlier instance.
        menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }
    @Test
    public void trackInfoShowsTheTagsOrTheStationAndNeverAnotherTracksText() throws Exception {
        // The artist tag belongs to the first tone, Tone F4, which is row 0.
        ShadowMediaMetadataRetriever.addMetadata(host.tone(TONES[0]), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fairuz");
        String stream = loadListWithAStation();

        View info = trackInfo(3);
        // The station's name follows the item title after a blank line.
        assertEquals("Example live stream\n\nLi Beirut", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("12"));
        pressOk();

        info = trackInfo(0);
        assertEquals("Tone F4", text(info, R.id.title_text));
        assertEquals("Fairuz", text(info, R.id.artist_text));
        // A tone hides the station text. Its description comes from the item, not from the tags.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A one-second sine tone at 349 Hz.", text(info, R.id.description_text));
        pressOk();

        // A station that cannot be reached shows the title alone and is not asked again.
        host.station.stop(0);
        info = trackInfo(3);
        // Without an answer, only the item's own title is shown.
        assertEquals("Example live stream", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The failed stream's URL is recorded as the last bad page.
        assertEquals(stream, screen.lastBadHtml);
        pressOk();
        contextItem(6, 3);
        // Asking again for the same stream starts no fetch.
        assertNull(screen.metadataTask);
    }
    @Test
    public void dialogThreeWithNothingLeftToFetchEndsInTheErrorToast() throws Exception {
        loadListWithAStation();
        // The fetch is started and allowed to finish before recreation.
        contextItem(6, 3);
        finishBackgroundWork();
        // The station answered, but the screen is recreated before its result is shown: the
        // restored dialog 3 has no item left to fetch.
        controller.recreate();
        screen = controller.get();
        host.deliver();
        // The host restores the dialog 3 that was showing, as it restores every managed dialog.
        screen.onPrepareDialog(3, screen.onCreateDialog(3));
        idle();
        // The restored dialog, with no pending item, ends in the error toast and leaves
        // pendingItem null.
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(screen.pendingItem);
    }
    @Test
    public void soundsAreSetThroughSetRingtoneServiceUnlessLiveOrWithoutStorage() throws Exception {
        // The MediaStore provider and mounted storage let setting a sound succeed.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 3 on row 1 sets Tone A4 as the alarm. The service reports back with the
        // RINGTONE_SET broadcast.
        contextItem(3, 1);
        host.deliver();
        assertEquals("com.li.fayrouze.SetRingtoneService.RINGTONE_SET", host.lastBroadcast().getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        loadListWithAStation();
        contextItem(1, 3);
        // Row 3 is the stream, which is refused before any storage check.
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(2, 0);
        assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        // Neither refusal started SetRingtoneService, so delivery finds nothing to hand over.
        assertTrue(host.deliver().isEmpty());

        contextItem(4, 0);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share builds a SEND intent whose text names row 0's title.
        assertEquals("Listening to Tone F4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOptionsMenuSharesStopsGoesToTheTrackAndShowsAbout() {
        // Next moves playback from F4 to A4, so the share text names A4.
        host.click(screen, R.id.next);
        MenuBuilder menu = optionsMenu(screen);
        // The share item carries a ShareActionProvider, yet selecting it still starts the share
        // intent.
        assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
        screen.onOptionsItemSelected(menu.findItem(R.id.share));
        assertEquals("Listening to Tone A4", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        screen.onOptionsItemSelected(menu.findItem(R.id.stop));
        // Delivery lets the stop reach the service before its state is read.
        host.deliver();
        assertEquals(PlaybackState.Stopped, audio.getState());
        screen.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        // Go to current track while stopped only shows this toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(menu.findItem(R.id.about));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.app_version));
    }

    @Test
    public void theCacheServiceIsBoundAndItsReconcileTaskRedrawsTheList() throws Exception {
        assertSame(cache, screen.audioCacheService);
        // The OR-loop accepts the filename on any of the setup intents, in any order.
        assertTrue(screen.cacheServiceBound);
        boolean requested = false;
        for (Intent i : opened) {
            requested |= "Audio72654_cache.dat".equals(i.getStringExtra("com.li.fayrouze.extra.FILENAME"));
        }
        assertTrue(requested);

        // The service holds another list, so its connection leaves this one alone: only the
        // reconcile task can redraw it.
        audio.setPlaylist(new Playlist("other", "other", "", "", Arrays.asList(screen.playlist.getItem(0))));
        // Stopping the activity unbinds the cache service.
        controller.stop();
        assertFalse(screen.cacheServiceBound);
        // The PLAYING mark is set while the screen is unbound, so only the reconcile on restart
        // can clear it.
        cache.setStatus(TONES[1], CacheState.PLAYING);
        // redraws counts adapter redraws in the first slot of the returned array.
        int[] redraws = redraws(screen.getListAdapter());
        controller.restart();
        host.deliver();
        finishBackgroundWork();
        // The reconcile resets the track the service is not playing to STOPPED, and that change
        // redraws the list.
        assertEquals(CacheState.STOPPED, cache.getStatus(TONES[1]));
        assertTrue(redraws[0] > 0);
        // Started again, the pass finds nothing to change and leaves the list as it is.
        controller.stop();
        // The counter is reset so that only redraws from the second restart are counted.
        redraws[0] = 0;
        controller.restart();
        host.deliver();
        finishBackgroundWork();
        assertTrue(screen.cacheServiceBound);
        assertEquals(0, redraws[0]);
    }

    @Test
    public void theStateItsBundleKeepsSurvivesARecreation() throws Exception {
        String stream = loadListWithAStation();
        // The first info succeeds. The station is then stopped, so the second info for row 3
        // fails, records the bad page, and stays open.
        trackInfo(3);
        host.station.stop(0);
        pressOk();
        trackInfo(3);
        // Row 2, Tone C5, is played while the info is still showing.
        shadowOf(screen.getListView()).performItemClick(2);
        host.deliver();

        controller.recreate();
        screen = controller.get();
        host.deliver();
        assertEquals("Tone C5", text(screen, R.id.track_title));
        // The title, the open info, the bad page and playback all come back after recreation.
        assertEquals("Example live stream", screen.trackInfoTitle);
        assertTrue(screen.showingTrackInfo);
        assertEquals(stream, screen.lastBadHtml);
        assertEquals(PlaybackState.Playing, audio.getState());
    }
    @Test
    public void cancellingDialogThreeStopsTheFetchAndNoDialogTwoFollows() throws Exception {
        String stream = loadListWithAStation();
        // A fresh latch on the host, released only after the cancel, makes the cancel arrive while
        // the fetch is still pending.
        host.hold = new CountDownLatch(1);
        contextItem(6, 3);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        host.hold.countDown();
        finishBackgroundWork();
        assertNull(screen.metadataTask);
        assertNull(screen.pendingItem);
        assertFalse(screen.showingTrackInfo);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The cancelled fetch did not mark the stream as bad, so it still counts as new.
        assertTrue(screen.isNewHtml(stream));
    }
}
