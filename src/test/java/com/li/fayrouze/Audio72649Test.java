/*
 * Runs the Audio72649 screen under Robolectric with the real audio and cache services behind
 * ScreenHost, from launch through playback, play modes, track info, sound entries, the options
 * menu, cache binding and recreation. Setup opens a resumed screen before every test. Each action
 * is followed by host.deliver() or idle(), so the service intents the screen started reach the
 * services and posted work runs before anything is checked. The started list records every intent
 * the screen started, which lets tests prove that some actions send nothing. Track-info tests wait
 * on the dialog with shownDialog(), because the info arrives through a background fetch.
 */
package com.li.fayrouze;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static com.li.fayrouze.ScreenHost.drawable;
import static com.li.fayrouze.ScreenHost.idle;
import static com.li.fayrouze.ScreenHost.openFromHome;
import static com.li.fayrouze.ScreenHost.optionsMenu;
import static com.li.fayrouze.ScreenHost.redraws;
import static com.li.fayrouze.ScreenHost.text;
import static com.li.fayrouze.ScreenHost.waitFor;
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
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.MenuItem;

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

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Audio72649 opened as the host opens it, with the real AudioService and AudioCacheService bound
 * through the application and every service intent the screen starts delivered to the real service.
 * The bundled tones are registered with the media shadows as 90-second tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72649Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio72649> controller;
    private Audio72649 screen;
    /**
     * Every service intent the screen started, in order, as the host recorded it.
     */
    private List<Intent> started;

    @Before
    public void openTheScreenWithTheRealServices() throws Exception {
        // Storage is mounted before the screen opens, so the sound entries are accepted unless a
        // test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Binds are not starts: the START intents are taken but not handed on.
        host = new ScreenHost("Audio72649", 90000,
                intent -> intent.getAction() != null && intent.getAction().endsWith("action.START"));
        // The tone length passed above is 90000 ms, shown as 1:30 in the tests.
        audio = host.audio;
        cache = host.cache;
        started = host.started;
        // Every test starts from a created, started and resumed screen whose startup intents have
        // already been delivered.
        controller = Robolectric.buildActivity(Audio72649.class).setup();
        screen = controller.get();
        host.deliver();
    }

    @After
    public void stopServer() {
        host.stop();
    }

    /** Long-presses a row and picks the entry titled titleId from the context menu the host shows. */
    private void contextItem(int row, int titleId) {
        ListView list = screen.getListView();
        // The context menu is shown as an AlertDialog listing the entries by title. The matching
        // entry is clicked and its intents are delivered.
        assertTrue(list.showContextMenuForChild(list.getChildAt(row)));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        String title = screen.getString(titleId);
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (title.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu.getListView()).performItemClick(i);
                host.deliver();
                return;
            }
        }
        // Failing loudly here keeps a renamed or hidden entry from passing silently.
        throw new AssertionError("no context entry " + title);
    }

    private void option(int id) {
        MenuItem item = optionsMenu(screen).findItem(id);
        // Ids that are not in the options menu, such as android.R.id.home, get a bare
        // ActionMenuItem, so the screen's selection handler still sees the id.
        host.select(screen, item != null ? item : new ActionMenuItem(screen, 0, id, 0, 0, ""));
    }

    private Dialog shownDialog() throws InterruptedException {
        // Polls until the latest dialog is a showing AlertDialog that holds a title_text view,
        // which the info dialog has.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** A list with one live stream whose SHOUTcast page the test serves, or fails to serve. */
    private AudioItem liveStream(boolean pageServed) throws Exception {
        // A null page tells the host not to serve the station page. The trailing slash is part of
        // the stream URI that lastBadHtml is compared with.
        AudioItem stream = new AudioItem(host.station(pageServed ? "12,1,40,100,30,128,Evening Song" : null) + "/",
                "Radio", "The station", TrackType.STREAM);
        // Swaps the screen's list directly and redraws the ListView, so row 0 becomes the stream.
        screen.playlist = new Playlist("Live", "Live", "", "", Arrays.asList(stream));
        screen.updateListView(screen.getListView());
        idle();
        return stream;
    }

    @Test
    public void launcherOpensTheScreenAndUpReturnsToIt() {
        // The launcher position is looked up by name in HomeActivity.SCREENS, so the test does not
        // depend on the order.
        Intent opened = openFromHome(Arrays.asList(HomeActivity.SCREENS).indexOf("Audio72649"));
        assertEquals(Audio72649.class.getName(), opened.getComponent().getClassName());

        // android.R.id.home is absent from the options menu, so option() sends the fallback item.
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
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        // A fresh screen and a stopped service: track 0 starts and the controls follow it.
        assertSame(screen.playlist, audio.getPlaylist());
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals("Tone E4", text(screen, R.id.track_title));
        // 90000 ms is 90 s, shown as 1:30.
        assertEquals("1:30", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowTapAndTransportButtonsDriveTheServiceAndTheControlsFollow() {
        // The number of bindings before any action. It must stay the same through the session and
        // drop by two on stop.
        int bindings = shadowOf(app).getBoundServiceConnections().size();
        shadowOf(screen.getListView()).performItemClick(1);
        host.deliver();
        assertSame(screen.playlist.getItem(1), audio.getCurrentItem());
        assertEquals("Tone G sharp 4", text(screen, R.id.track_title));
        assertEquals(90000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        // The user drags the seek bar to 1:05.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // 65000 ms is 65 s, shown as 1:05 once paused.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle();
        assertEquals(65000, audio.getCurrentPosition());

        host.click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("1:05", text(screen, R.id.time_current));
        // While paused the elapsed time blinks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // Play goes on from where the track was paused.
        host.click(screen, R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());
        // At least 65000 ms, because playback may have moved on since resuming.
        assertTrue(audio.getCurrentPosition() >= 65000);

        host.click(screen, R.id.next);
        assertSame(screen.playlist.getItem(2), audio.getCurrentItem());
        host.click(screen, R.id.prev);
        assertSame(screen.playlist.getItem(1), audio.getCurrentItem());
        host.click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertEquals("0:00", text(screen, R.id.time_current));

        // With another list in the service, Next only moves this list's selection.
        Playlist other = new Playlist("other", "other", "", "", Arrays.asList(screen.playlist.getItem(0)));
        audio.setPlaylist(other);
        // An unchanged count of started intents proves Next sent nothing to the service.
        int sent = started.size();
        host.click(screen, R.id.next);
        assertEquals(2, screen.playlist.getCurrentIndex());
        assertEquals(sent, started.size());

        // One bind of each service for the whole session, both released when the screen stops.
        assertEquals(bindings, shadowOf(app).getBoundServiceConnections().size());
        controller.pause().stop();
        assertEquals(bindings - 2, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void indicatorBoxesAndSubmenusChangeAndStoreTheModes() {
        // The shuffle box sets the order on both the screen and its list, shows a toast and swaps
        // the indicator image.
        host.click(screen, R.id.indicator_shuffle_box);
        assertEquals(PlayOrder.SHUFFLE, screen.getPlaylistMode());
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        host.click(screen, R.id.indicator_repeat_box);
        // Two clicks from off must end at ALL_TRACKS, with the matching submenu item checked.
        host.click(screen, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertTrue(optionsMenu(screen).findItem(R.id.repeat_mode_all).isChecked());

        option(R.id.repeat_mode_single);
        option(R.id.shuffle_mode_off);
        assertEquals(RepeatMode.ONE_TRACK, screen.getRepeatMode());
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());
        MenuBuilder menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheBundledTracksTagsAndItsOwnDescription() throws Exception {
        // The tags are keyed to the resolved path of row 1's tone. No year is registered, so the
        // year view must be GONE.
        ShadowMediaMetadataRetriever.addMetadata(host.tone("second_tone.wav"), METADATA_KEY_ARTIST, "Fairuz");
        ShadowMediaMetadataRetriever.addMetadata(host.tone("second_tone.wav"), METADATA_KEY_ALBUM, "Tones");
        contextItem(1, R.string.audio_context_menu_track_info);
        Dialog info = shownDialog();
        assertEquals("Tone G sharp 4", text(info, R.id.title_text));
        assertEquals("Fairuz", text(info, R.id.artist_text));
        assertEquals("Tones", text(info, R.id.album_text));
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
        assertEquals("A one-second sine tone at 415 Hz.", text(info, R.id.description_text));
        // Once the dialog is shown, no fetch and no item are left pending.
        assertNull(screen.pendingTask);
        assertNull(screen.pendingItem);
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheStationThenTheNextTrackShowsOnlyItsOwnText() throws Exception {
        liveStream(true);
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = shownDialog();
        // The item's title, a blank line, then the station's current song.
        assertEquals("Radio\n\nEvening Song", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("128"));
        assertEquals("The station", text(info, R.id.description_text));
        info.cancel();
        // Robolectric prepares a managed dialog only when it creates it; the host prepares it at
        // every show, so the test lets it be created again.
        screen.removeDialog(2);

        // Goes back to the service's bundled list. Row 0's dialog must then hide the station text
        // and show only its own description.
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
        // With the page not served, the dialog shows just the item title, and the stream URI is
        // kept as the failed one.
        AudioItem stream = liveStream(false);
        contextItem(0, R.string.audio_context_menu_track_info);
        Dialog info = shownDialog();
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(stream.getUri(), screen.lastBadHtml);
        info.cancel();

        // Showing dialog 3 with nothing pending must end in the error toast.
        screen.showDialog(3);
        idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheWaitDialogCancelsTheFetch() throws Exception {
        // The test never counts the latch down, so the host holds the station's answer and the
        // fetch is still pending when the wait dialog is cancelled.
        host.hold = new CountDownLatch(1);
        liveStream(true);
        contextItem(0, R.string.audio_context_menu_track_info);
        InfoTask task = screen.pendingTask;
        assertNotNull(task);
        // Cancelling the wait dialog must cancel the task and clear both pending fields.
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
        // The alarm entry starts SetRingtoneService with the alarm type and this screen's folder.
        // The test then runs that service by hand and expects its RINGTONE_SET broadcast.
        Intent set = started.get(started.size() - 1);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        assertEquals("Audio72649", set.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
        Robolectric.buildIntentService(SetRingtoneService.class, set).create().handleIntent();
        assertEquals("com.li.fayrouze.SetRingtoneService.RINGTONE_SET",
                host.lastBroadcast().getAction());

        // Neither refused entry below may start a service, which the unchanged count checks.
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
        // No refresh entry is offered for a fixed list.
        assertNull(optionsMenu(screen).findItem(R.id.refresh));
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
        // The screen holds the host's cache service itself, so the status set below is the one it
        // reconciles.
        assertSame(cache, screen.cacheService);
        assertTrue(screen.cacheBound);
        boolean requested = false;
        // At least one started intent must name this screen's cache file.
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
        int[] redraws = redraws(screen.getListAdapter());
        // The status changes inside the background pass, but the redraw is posted and only runs
        // once the main looper idles.
        tasks.runAll();
        assertEquals(CacheState.STOPPED, cache.getStatus("third_tone.wav"));
        assertEquals(0, redraws[0]);
        idle();
        assertTrue(redraws[0] > 0);
    }

    @Test
    public void recreationKeepsTheBundleState() throws Exception {
        contextItem(1, R.string.audio_context_menu_track_info);
        shownDialog();
        // Set directly so the test can check that it is saved and restored.
        screen.lastBadHtml = "http://bad.example/";
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("Tone G sharp 4", screen.trackInfoTitle);
        assertEquals("A one-second sine tone at 415 Hz.", screen.trackInfoDescription);
        assertEquals("http://bad.example/", screen.lastBadHtml);
        assertEquals("Tone E4", screen.statusText);
        // statusText keeps the playing title from the first open, and firstLoad comes back false
        // after the recreation.
        assertFalse(screen.firstLoad);
        assertEquals("Tone G sharp 4", text(shownDialog(), R.id.title_text));
    }

    @Test
    public void aRecreationWhileTheManagerLoadsTheListStillAnswersAPendingFetch() throws Exception {
        // Fetches are queued and never run, so pendingItem stays set across the recreation.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        contextItem(1, R.string.audio_context_menu_track_info);
        assertNotNull(screen.pendingItem);
        // Marks the screen's playlist manager as LOADING, so the recreated screen starts without a
        // list (playlist is null).
        app.getSharedPreferences("com.li.fayrouze.Audio72649.PlaylistManager", Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
        controller.recreate();
        screen = controller.get();
        // The host restores the wait dialog that was showing, creating and preparing it anew.
        screen.showDialog(3);
        idle();
        assertNull(screen.playlist);
        // Even without a list, the pending fetch for row 1 is still answered with its info dialog.
        assertEquals("Tone G sharp 4", text(shownDialog(), R.id.title_text));
    }
}
