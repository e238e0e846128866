/*
 * Drives the Audio72666 screen end to end under Robolectric. The setup writes a four-item saved
 * playlist: three bundled tones, then the station's live URL. It then builds the activity and
 * hands the services the intents it started. Each test acts through ScreenHost helpers and checks
 * the screen, the bound AudioService and AudioCacheService, broadcasts or preferences. After a tap
 * or menu choice, a test calls host.deliver or idle, so queued service intents and main-looper
 * work land before its assertions. tearDown stops the station after each test.
 */
package com.li.fayrouze;

import static com.li.fayrouze.ScreenHost.TONES;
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.AlertDialog;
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
import com.android.internal.view.menu.ContextMenuBuilder;
import com.actionbarsherlock.widget.ShareActionProvider;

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
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Audio72666 as the host runs it: the real AudioService, AudioCacheService and the screen's playlist
 * manager bound and handed their started intents, the bundled tones registered with the media
 * shadows, and the list's live stream served from 127.0.0.1. The list is expandable, so it opens
 * from the copy its manager saved after an earlier expand (a fresh expand would fetch example.com).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72666Test {

    /**
     * Prefix of the playlist manager's action and broadcast names; the tests append
     * "action.EXPAND", "action.LOAD" and "broadcast.PLAYLIST_EXPANDED" to it.
     */
    private static final String MANAGER = "com.li.fayrouze.Audio72666.PlaylistManager.";
    /**
     * Prefix of the manager's intent extras, such as FILES_RES_ID and MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.li.fayrouze.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    /**
     * URL of the row-3 live stream: the station's base address plus "/live", also what lastBadHtml
     * must equal once the station is down.
     */
    private String stream;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio72666> controller;
    private Audio72666 screen;
    /**
     * Intents handed over right after setup; the cache test searches them for the request naming
     * the cache file.
     */
    private List<Intent> opened;

    @Before
    public void openTheScreenOnItsSavedList() throws Exception {
        // START is a bind, not a start; EXPAND is held back.
        host = new ScreenHost("Audio72666", 60000, intent -> AudioService.ACTION_START.equals(intent.getAction())
                || intent.getAction() != null && intent.getAction().endsWith("EXPAND"),
                Audio72666_PlaylistManager.class, SetRingtoneService.class);
        // The page body is a comma-separated line; track info later shows its first field (12) as
        // listeners, its fifth (9) as unique listeners and its last as the station name.
        stream = host.station("<body>12,1,40,100,9,128,Li Beirut</body>") + "/live";
        // Gives the first tone an artist tag, so track info on row 0 shows "Fairuz".
        ShadowMediaMetadataRetriever.addMetadata(host.tone(TONES[0]), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Fairuz");
        audio = host.audio;
        cache = host.cache;

        // Row order is fixed here and every test indexes rows by it: 0 to 2 are the tones, 3 is
        // the stream.
        List<AudioItem> items = new ArrayList<>();
        String[] titles = app.getResources().getStringArray(R.array.Audio72666_track_titles);
        String[] descriptions = app.getResources().getStringArray(R.array.Audio72666_track_descriptions);
        // The first three resource titles and descriptions label the tones, which is why row 1
        // reads "Tone C sharp 5".
        for (int i = 0; i < 3; i++) {
            items.add(new AudioItem(TONES[i], titles[i], descriptions[i], TrackType.ASSET));
        }
        items.add(new AudioItem(stream, "Example live stream", "A live stream.", TrackType.STREAM));
        // The file must exist before the activity is built, so the screen opens from this list
        // rather than an expand.
        String path = "Audio72666/playlist_498797_503402_72666";
        new PlaylistFileStore(new Playlist(path, path, "", "Audio72666", items))
                .writePlaylist(app, "Audio72666_playlist.json");

        // setup() runs the lifecycle through resume, so the bind and load intents are queued
        // before deliver.
        controller = Robolectric.buildActivity(Audio72666.class).setup();
        screen = controller.get();
        // Hands the queued intents to the real services and keeps them for the cache test.
        opened = host.deliver();
    }

    @After
    public void stopTheStation() {
        host.stop();
    }

    /** Track info on a row: waits for the fetch the dialog started and returns dialog 2's view. */
    private View trackInfo(int row) throws Exception {
        // Context entry 6 opens track info and may start a background fetch for the row.
        contextEntry(screen, row, 6);
        // infoTask stays null when no fetch starts, as after the station is marked bad.
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) screen.infoTask;
        // Waiting up to 20 seconds lets the fetch finish off the main thread; idle then runs its
        // result there before the dialog is read.
        if (task != null) task.get(20, TimeUnit.SECONDS);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The host prepares a managed dialog on every show; Robolectric only when it creates it.
        screen.onPrepareDialog(Audio72666.AUDIO_DIALOG_TRACK_INFO, dialog);
        // The scroll view holds the title, artist, station and description text views read by the
        // tests.
        return dialog.findViewById(R.id.scrollview);
    }

    private void pressOk() {
        ScreenHost.pressPositiveButton();
        // The positive button must also clear showingTrackInfo, so the next trackInfo call starts
        // with no dialog open.
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void theLauncherOpensTheScreenAndUpReturnsToIt() {
        // openFromHome returns the intent the home screen started; its target must be this screen.
        assertEquals(Audio72666.class.getName(), openFromHome(5).getComponent().getClassName());

        // Up must start HomeActivity and finish this screen.
        assertTrue(host.option(screen, android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensWithTheListItsManagerLoadedItsBackgroundControlsAndModes() {
        // Three tones plus the stream: the list read from the saved file, not an expanded one.
        assertEquals(4, screen.getListAdapter().getCount());
        assertEquals("Tone C sharp 5", ((AudioItem) screen.getListAdapter().getItem(1)).getTitle());
        // The screen hands the service its own Playlist instance, not a copy.
        assertSame(screen.playlist, audio.getPlaylist());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // No modes are stored yet, so both indicators start off.
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        assertNotNull(optionsMenu(screen).findItem(R.id.refresh));
    }

    @Test
    public void aRowTapAndTheControlsDrivePlaybackThroughTheService() {
        // Row 1 is played; deliver passes the resulting play intent to the service.
        shadowOf(screen.getListView()).performItemClick(1);
        host.deliver();
        assertEquals(PlaybackState.Playing, audio.getState());
        assertEquals("Tone C sharp 5", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals("1:00", text(screen.getWindow().getDecorView(), R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // fromUser is true, so the screen treats it as a user seek: 30000 ms must reach the
        // service and show as "0:30".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle();
        assertEquals(30000, audio.getCurrentPosition());
        assertEquals("0:30", text(screen.getWindow().getDecorView(), R.id.time_current));

        host.click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        // While paused, the elapsed time blinks: 500 ms of looper time must flip its visibility at
        // least once from the value read here.
        int before = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != elapsed.getVisibility());

        // Next from row 1 moves to row 2, "Tone E5"; previous then returns to index 1.
        host.click(screen, R.id.next);
        assertEquals("Tone E5", audio.getNowPlayingText());
        host.click(screen, R.id.prev);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        host.click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        // Stopping clears the title.
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.track_title));

        // Another list is playing: next moves only this screen's list, and no intent goes out.
        audio.setPlaylist(new Playlist("other", "other", "", "", new ArrayList<AudioItem>()));
        host.click(screen, R.id.next);
        // The screen's own list moves from index 1 to 2 without the service.
        assertEquals(2, screen.playlist.getCurrentIndex());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theIndicatorsAndTheMenusChangeAndStoreTheModes() {
        // One click each: shuffle goes from off to on, repeat from off to one track.
        host.click(screen, R.id.indicator_shuffle_box);
        host.click(screen, R.id.indicator_repeat_box);
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(screen, R.id.indicator_repeat));
        assertEquals(RepeatMode.ONE_TRACK, audio.getRepeatMode());
        // The options menu check mark follows the indicator.
        assertTrue(optionsMenu(screen).findItem(R.id.shuffle_mode_on).isChecked());

        host.select(screen, optionsMenu(screen).findItem(R.id.repeat_mode_all));
        host.select(screen, optionsMenu(screen).findItem(R.id.shuffle_mode_off));
        // The repeat mode is stored by enum name under REPEAT_MODE in the
        // "com.li.fayrouze.AudioActivity" preferences.
        assertEquals("ALL_TRACKS", app.getSharedPreferences("com.li.fayrouze.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        // Shuffle off gives the sequential play order.
        assertEquals(PlayOrder.SEQUENTIAL, screen.playlist.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));
        // A freshly built menu must check the items that match the stored modes.
        MenuBuilder menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOrTheStationAndNeverAnotherTracksText() throws Exception {
        // For the stream the title gains the station name after a blank line, and the station text
        // holds the listener counts.
        View info = trackInfo(3);
        assertEquals("Example live stream\n\nLi Beirut", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        pressOk();

        info = trackInfo(0);
        assertEquals("Tone A4", text(info, R.id.title_text));
        assertEquals("Fairuz", text(info, R.id.artist_text));
        // An asset row has no station, so its station text is hidden and its tag and resource
        // description are shown.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("A one-second sine tone at 440 Hz.", text(info, R.id.description_text));
        pressOk();

        // A station that cannot be reached leaves the title alone and is not asked again.
        host.station.stop(0);
        info = trackInfo(3);
        assertEquals("Example live stream", text(info, R.id.title_text));
        assertEquals(stream, screen.lastBadHtml);
        contextEntry(screen, 3, 6);
        assertNull(screen.infoTask);
    }

    @Test
    public void soundsAreSetThroughSetRingtoneServiceUnlessLiveOrWithoutStorage() {
        // Serves MediaStore through the test provider so the ringtone service can write its entry.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Entry 3 on row 1 sets the alarm sound; deliver runs SetRingtoneService, which must
        // broadcast ACTION_RINGTONE_SET.
        contextEntry(screen, 1, 3);
        host.deliver();
        assertEquals(Audio72666.ACTION_RINGTONE_SET, host.lastBroadcast().getAction());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

        // Entry 1 on the stream row is refused with a toast, and the menu still shows the stream's
        // title and five entries.
        ContextMenuBuilder menu = contextEntry(screen, 3, 1);
        assertEquals("Example live stream", menu.getHeaderTitle());
        assertEquals(5, menu.size());
        assertEquals("A live stream cannot be set as the ringtone.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextEntry(screen, 0, 2);
        assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());
        assertTrue(host.deliver().isEmpty());

        // Entry 4 shares the row with "Listening to" and its title.
        contextEntry(screen, 0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A4", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theOptionsMenuSharesStopsRefreshesAndShowsAbout() {
        // Row 0 plays first, so share has a track to name and stop has playback to end.
        shadowOf(screen.getListView()).performItemClick(0);
        host.deliver();
        MenuBuilder menu = optionsMenu(screen);
        assertTrue(menu.findItem(R.id.share).getActionProvider() instanceof ShareActionProvider);
        host.select(screen, menu.findItem(R.id.share));
        assertEquals("Listening to Tone A4", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        host.select(screen, menu.findItem(R.id.stop));
        assertEquals(PlaybackState.Stopped, audio.getState());
        // After stop, going to the current track only shows a toast.
        host.select(screen, menu.findItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        // The expand intent is held back by the host's predicate, so it waits in the
        // started-service queue with the track-file resource id.
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals(MANAGER + "action.EXPAND", expand.getAction());
        assertEquals(R.array.Audio72666_track_files, expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        // The refresh item shows an action view while the expand is pending and loses it once the
        // answer arrives.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        // The manager's answer, as it broadcasts it after expanding.
        Playlist expanded = new Playlist(screen.playlist.getId(), "", "", "Audio72666",
                Arrays.asList(screen.playlist.getItem(0), screen.playlist.getItem(2)));
        // The new list is stored where the screen reads it, then announced with CATEGORY_DEFAULT;
        // after idle the adapter must show two rows.
        Audio72666_PlaylistManager.setCurrentPlaylist(expanded);
        app.sendBroadcast(new Intent(MANAGER + "broadcast.PLAYLIST_EXPANDED").addCategory(Intent.CATEGORY_DEFAULT));
        idle();
        assertEquals(2, screen.getListAdapter().getCount());
        assertNull(menu.findItem(R.id.refresh).getActionView());

        host.select(screen, menu.findItem(R.id.about));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theCacheServiceIsBoundAndItsReconcileTaskRedrawsTheList() throws Exception {
        // The screen keeps the bound cache service instance and marks itself bound.
        assertSame(cache, screen.cacheService);
        assertTrue(screen.cacheBound);
        boolean requested = false;
        for (Intent i : opened) {
            // Any delivered intent naming "Audio72666_cache.dat" counts as the load request.
            requested |= "Audio72666_cache.dat".equals(i.getStringExtra("com.li.fayrouze.extra.FILENAME"));
        }
        assertTrue(requested);
        // A PLAYING mark left on a track the service is not playing; the task started on the next
        // connection is held until the connections are done, so its own redraw can be told apart.
        controller.stop();
        cache.setStatus(TONES[1], CacheState.PLAYING);
        List<Runnable> background = new ArrayList<>();
        // AsyncTasks are queued into the list instead of run, so the test controls when the
        // reconcile task executes.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        controller.restart();
        host.deliver();
        // The counter is taken after the connections are delivered, so redraws[0] is meant to
        // count only the redraw the held task causes.
        int[] redraws = redraws(screen.getListAdapter());
        // Exactly one task must be queued by the restart.
        assertEquals(1, background.size());
        background.get(0).run();
        idle();
        // The stale PLAYING mark becomes STOPPED, and the list is redrawn once.
        assertEquals(CacheState.STOPPED, cache.getStatus(TONES[1]));
        assertEquals(1, redraws[0]);
    }

    @Test
    public void theStateItsBundleKeepsSurvivesARecreation() throws Exception {
        // Track info on the stream is left open, then row 0 plays, before recreation.
        trackInfo(3);
        shadowOf(screen.getListView()).performItemClick(0);
        host.deliver();
        controller.recreate();
        screen = controller.get();
        Intent load = null;
        // The last LOAD intent among those delivered after recreation is kept.
        for (Intent i : host.deliver()) {
            if ((MANAGER + "action.LOAD").equals(i.getAction())) load = i;
        }

        assertEquals("Tone A4", text(screen.getWindow().getDecorView(), R.id.track_title));
        // The title and the open dialog come back from the saved state.
        assertEquals("Example live stream\n\nLi Beirut", screen.trackInfoTitle);
        assertTrue(screen.showingTrackInfo);
        // The track info dialog was open, so the list is loaded again whatever its age.
        assertEquals(0L, load.getLongExtra(EXTRA + "MAX_AGE_MILLISECS", -1));
        assertEquals(4, screen.getListAdapter().getCount());
    }
}
