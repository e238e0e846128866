/*
 * Drives the Audio72647 screen end to end under Robolectric. Each test opens the screen through a
 * ScreenHost and works its list rows, transport buttons, mode boxes, options menu and context
 * menu, then checks the service state, the views, toasts and dialogs. The host's deliver step
 * hands queued intents to the services, so every action that starts a service is followed by
 * deliver before its effects are checked. Station pages are served locally, and awaitFetch and
 * idle let background fetches and the main looper finish before the assertions run.
 */
package com.li.fayrouze;

import static com.li.fayrouze.ScreenHost.awaitFetch;
import static com.li.fayrouze.ScreenHost.contextEntry;
import static com.li.fayrouze.ScreenHost.drawable;
import static com.li.fayrouze.ScreenHost.idle;
import static com.li.fayrouze.ScreenHost.openFromHome;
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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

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
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Audio72647 screen with the real AudioService and AudioCacheService bound through the
 * application as the host binds them, every intent the screen starts handed to the real service
 * (its playlist manager and SetRingtoneService as IntentServices), its bundled tones registered
 * with the MediaPlayer shadow, and station pages served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72647Test {

    /**
     * Used for both the first and second arguments of the service-held list that
     * openWithServiceList builds.
     */
    private static final String PATH = "Audio72647/playlist_498797_503402_72647";

    private final Application app = RuntimeEnvironment.getApplication();
    private ScreenHost host;
    private List<Intent> started;
    private AudioCacheService cache;
    private AudioService audio;
    private ActivityController<Audio72647> controller;
    private Audio72647 screen;

    @Before
    public void registerTonesAndServices() throws Exception {
        // A fresh host is built before each test, and stopStation tears it down after, so no
        // service state, started intent or served page leaks from one test into the next.
        host = new ScreenHost("Audio72647", 10000, intent -> false,
                Audio72647_PlaylistManager.class, SetRingtoneService.class);
        for (String tone : ScreenHost.TONES) {
            // Each bundled tone gets the artist tag "Band " plus its file name, which the
            // recreation test later reads back as "Band third_tone.wav".
            ShadowMediaMetadataRetriever.addMetadata(host.tone(tone), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band " + tone);
        }
        // These fields alias the host's objects so the tests can read them directly, and started
        // is the list the tests search for intents the screen sent.
        started = host.started;
        cache = host.cache;
        audio = host.audio;
        // Any other bind the screen makes is for AudioService (PLAY before it is bound).
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    @After
    public void stopStation() {
        host.stop();
    }

    private Audio72647 open() {
        return open(null, null);
    }

    private Audio72647 open(Intent intent, Bundle saved) {
        controller = Robolectric.buildActivity(Audio72647.class, intent);
        // A null bundle gives a first open, while a saved one replays creation with that state.
        // deliver then runs the intents the open queued, such as the cache file load, before the
        // caller asserts.
        controller = saved == null ? controller.setup() : controller.setup(saved);
        screen = controller.get();
        host.deliver();
        return screen;
    }

    /** The service holds a list built for this screen: the stations' screen adopts it on bind. */
    private Playlist openWithServiceList(AudioItem... items) {
        Playlist list = new Playlist(PATH, PATH, "", "Audio72647", Arrays.asList(items));
        // syncPlaylist runs before open, so the list is already in the service when the screen
        // binds. The assertSame proves the screen took this very instance and not its bundled
        // list.
        audio.setPlaylist(list);
        audio.syncPlaylist();
        open();
        assertSame(list, screen.playlist);
        return list;
    }

    /** The options menu as the host builds and prepares it. */
    private Menu menu() {
        // A fresh MenuBuilder is created, filled and prepared on each call, so its checkmarks
        // reflect the state at that moment. Tests therefore rebuild the menu after a change before
        // they read any checks.
        Menu menu = new MenuBuilder(screen);
        screen.onCreatePanelMenu(0, menu);
        screen.onPreparePanel(0, null, menu);
        return menu;
    }

    private void choose(Menu menu, int id) {
        // deliver follows the selection so that any service intent the choice started is handled
        // before the caller checks.
        screen.onMenuItemSelected(0, menu.findItem(id));
        host.deliver();
    }

    /** A section's text in dialog 2, or null when the section is hidden. */
    private static String info(int id) {
        // This always reads the latest dialog, so callers must have just shown dialog 2.
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private String serveStation() throws Exception {
        // The station test expects 12 and 9 from this line as listener counts, and the last field
        // as the song title.
        return host.station("<html><body>12,1,30,100,9,128,Song Title</body></html>") + "/live";
    }

    @Test
    public void launcherOpensTheScreenAndUpReturnsToIt() {
        // The intent the home screen starts for its entry 0 must name this screen. Opening with it
        // lets Up be tested from a real launch.
        Intent opened = openFromHome(0);
        assertEquals(Audio72647.class.getName(), opened.getComponent().getClassName());

        open(opened, null);
        // Up must start HomeActivity and finish the screen, the same steps
        // ThemeUtils.handleOptionsItem takes for Home.
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensWithItsTonesBackgroundControlsAndModesAndPlaysTheFirst() {
        open();
        // The bundled list holds three tones, and index 1 is titled Tone E4.
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals("Tone E4", ((AudioItem) screen.getListAdapter().getItem(1)).getTitle());
        assertEquals(R.drawable.audio72647_background_image, drawable(screen, R.id.background_image));
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(screen, R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(screen, R.id.indicator_repeat));
        // A first open with an idle service plays the list's first track.
        assertEquals(PlaybackState.Playing, audio.getState());
        assertSame(screen.playlist, audio.getPlaylist());
        assertEquals("Tone C4", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowTapAndTransportButtonsDriveTheService() {
        open();
        // Tapping row 1 plays second_tone.wav, and deliver hands the play intent to the service
        // before the current item is read.
        shadowOf(screen.getListView()).performItemClick(1);
        host.deliver();
        assertEquals("second_tone.wav", audio.getCurrentItem().getUri());
        assertEquals("Tone E4", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // A max of 10000 in ms matches the total label: 10000 / 1000 = 10 s, 10 / 60 = 0 and 10 %
        // 60 = 10, which gives "0:10". After 2000 ms of looper time the elapsed label reads
        // "0:02".
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", text(screen, R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(screen, R.id.time_current));

        // A user drag to 5000 must seek the service: 5000 / 1000 = 5 s, shown as "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        idle();
        assertEquals(5, audio.getCurrentPosition() / 1000);
        assertEquals("0:05", text(screen, R.id.time_current));

        host.click(screen, R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused, the elapsed label's visibility must differ after 500 ms of looper time.
        View elapsed = screen.findViewById(R.id.time_current);
        int shown = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown != elapsed.getVisibility());

        host.click(screen, R.id.next);
        assertEquals("third_tone.wav", audio.getCurrentItem().getUri());
        host.click(screen, R.id.prev);
        assertEquals("second_tone.wav", audio.getCurrentItem().getUri());
        host.click(screen, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        // Stopping clears the title label.
        assertEquals("", text(screen, R.id.track_title));
        host.click(screen, R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());

        // With another list playing, Next and Previous move only the screen's own list.
        Playlist other = new Playlist("other", "", "", "Audio72647",
                Collections.singletonList(new AudioItem("first_tone.wav", "Other", "", TrackType.ASSET)));
        audio.setPlaylist(other);
        audio.syncPlaylist();
        // The screen's index is read before Previous, so the check is that the index drops by
        // exactly one while the service keeps the other list.
        int index = screen.playlist.getCurrentIndex();
        host.click(screen, R.id.prev);
        assertEquals(index - 1, screen.playlist.getCurrentIndex());
        assertSame(other, audio.getPlaylist());
    }

    @Test
    public void shuffleAndRepeatBoxesAndMenusChangeStoreAndShowTheModes() {
        open();
        host.click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayOrder.SHUFFLE, audio.getPlayOrder());
        assertEquals(R.drawable.ic_indicator_shuffle_on, drawable(screen, R.id.indicator_shuffle));
        // Two taps on the repeat box end on ALL_TRACKS, and the toast and indicator follow the
        // last tap.
        host.click(screen, R.id.indicator_repeat_box);
        host.click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        assertEquals(R.drawable.ic_indicator_repeat_all, drawable(screen, R.id.indicator_repeat));
        // A freshly built menu reflects the shuffle state the box set.
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());

        Menu menu = menu();
        choose(menu, R.id.shuffle_mode_off);
        choose(menu, R.id.repeat_mode_single);
        menu = menu();
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(R.drawable.ic_indicator_repeat_one, drawable(screen, R.id.indicator_repeat));
        // The repeat mode persists under REPEAT_MODE in the com.li.fayrouze.AudioActivity
        // preferences as the enum's name.
        assertEquals("ONE_TRACK", app.getSharedPreferences("com.li.fayrouze.AudioActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        assertEquals(PlayOrder.SEQUENTIAL, audio.getPlayOrder());
    }

    @Test
    public void optionsMenuSharesStopsGoesToTheCurrentTrackAndShowsAbout() {
        open();
        Menu menu = menu();
        // A first open offers no Refresh item.
        assertNull(menu.findItem(R.id.refresh));
        choose(menu, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone C4", share.getStringExtra(Intent.EXTRA_TEXT));
        choose(menu, R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        choose(menu, R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        choose(menu, R.id.about);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.app_version));
    }

    @Test
    public void refreshOnAnExpandableListExpandsAgainWithTheSpinner() {
        // The bundled list is not expandable; a screen restored from an expandable one keeps Refresh.
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        open(null, saved);
        Menu menu = menu();
        // Selection puts a spinner action view on Refresh, and it stays until the EXPAND intent is
        // delivered. After that the view is gone and the screen holds the manager's expanded list.
        screen.onMenuItemSelected(0, menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        host.deliver();
        assertEquals("com.li.fayrouze.Audio72647.PlaylistManager.action.EXPAND", started.get(started.size() - 1).getAction());
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertSame(Audio72647_PlaylistManager.getPlaylist(), screen.playlist);
        assertEquals(3, screen.getListAdapter().getCount());
    }

    @Test
    public void trackInfoOfAStationShowsItsFigures() throws Exception {
        openWithServiceList(new AudioItem("first_tone.wav", "Tone C4", "Bundled", TrackType.ASSET),
                new AudioItem(serveStation(), "Station", "Live station", TrackType.STREAM));
        // Entry 6 of row 1's context menu asks for track info. awaitFetch waits for the page
        // fetch, so dialog 2 is up before info reads it.
        contextEntry(screen, 1, 6);
        awaitFetch();
        // The title section joins the item's title and the page's song with a blank line, and the
        // artist section is hidden for a stream.
        assertEquals("Station\n\nSong Title", info(R.id.title_text));
        assertTrue(info(R.id.shoutcast_text).contains("Listeners: 12 (9 unique)"));
        assertEquals("Live station", info(R.id.description_text));
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void aFailedStationFetchIsRememberedAndALostResultEndsInTheErrorToast() throws Exception {
        // The socket is bound and then closed, which leaves a local port with nothing listening,
        // so the fetch fails.
        ServerSocket closed = new ServerSocket(0);
        String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/live";
        closed.close();
        openWithServiceList(new AudioItem("first_tone.wav", "Tone C4", "", TrackType.ASSET),
                new AudioItem(dead, "Dead", "", TrackType.STREAM));
        contextEntry(screen, 1, 6);
        awaitFetch();
        // The failed address is kept in lastBadHtml. The dialog falls back to the title alone and
        // shows no station figures.
        assertEquals(dead, screen.lastBadHtml);
        assertEquals("Dead", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));

        // The remembered page is not fetched again. The host saves the screen while dialog 3 is
        // up and before the result reaches it; restored, dialog 3 has nothing left to load.
        contextEntry(screen, 1, 6);
        assertNull(screen.infoTask);
        Bundle saved = new Bundle();
        screen.onSaveInstanceState(saved);
        idle();
        open(null, saved);
        // Robolectric does not restore managed dialogs; the host re-creates dialog 3 here.
        screen.showDialog(3);
        idle();
        // The restored dialog 3 ends in the error toast, and the bad address survives the save.
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertEquals(dead, screen.lastBadHtml);
    }

    @Test
    public void contextMenuSetsSoundsRefusesStreamsAndMissingStorageAndShares() {
        // A fake media store provider lets SetRingtoneService insert the copy and the ringtone
        // manager read the default back.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, MediaStore.AUTHORITY);
        openWithServiceList(new AudioItem("second_tone.wav", "Tone E4", "", TrackType.ASSET),
                new AudioItem("http://127.0.0.1:9/live", "Station", "", TrackType.STREAM));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Entry 2 on the asset row makes it the notification sound. The service intent carries the
        // screen's asset folder, and once delivered a notification default exists.
        contextEntry(screen, 0, 2);
        host.deliver();
        assertTrue(started.stream().anyMatch(i -> "Audio72647".equals(i.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER))));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // Entry 3 on a stream row and entry 1 with storage removed are each refused with a toast.
        contextEntry(screen, 1, 3);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextEntry(screen, 0, 1);
        assertEquals("Unable to set the ringtone: no external storage.", ShadowToast.getTextOfLatestToast());

        contextEntry(screen, 1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // Sharing a stream appends its address to the title.
        assertEquals("Listening to Station http://127.0.0.1:9/live", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void cacheIsBoundWhileStartedAndItsReconcileRedrawsTheList() throws Exception {
        // PLAYING is set before open, so the reconcile the screen runs after binding must reset
        // it.
        cache.setStatus("second_tone.wav", CacheState.PLAYING);
        open();
        assertSame(cache, screen.audioCacheService);
        // Opening starts a load of the screen's cache file, Audio72647_cache.dat.
        assertTrue(started.stream().anyMatch(i -> "Audio72647_cache.dat".equals(i.getStringExtra("com.li.fayrouze.extra.FILENAME"))));
        ((AsyncTask<?, ?, ?>) screen.cacheSyncTask).get();
        idle();
        // Only the track the service plays may stay PLAYING.
        assertEquals(CacheState.STOPPED, cache.getStatus("second_tone.wav"));

        controller.pause().stop();
        assertFalse(screen.cacheServiceBound);
        // The redraw counter is attached after the unbind, so only redraws from the restart are
        // counted.
        int[] redraws = redraws(screen.getListAdapter());
        cache.setStatus("third_tone.wav", CacheState.STREAMING);
        controller.start();
        host.deliver();
        ((AsyncTask<?, ?, ?>) screen.cacheSyncTask).get();
        idle();
        // STREAMING on a track that is not playing is reset as well.
        assertEquals(CacheState.STOPPED, cache.getStatus("third_tone.wav"));
        // Once for the service's list the screen adopts again, once for the reconcile.
        assertEquals(2, redraws[0]);
    }

    @Test
    public void titleAndTrackInfoSurviveARecreationWithoutAnotherTracksText() throws Exception {
        openWithServiceList(new AudioItem("third_tone.wav", "Tone G4", "Bundled", TrackType.ASSET),
                new AudioItem(serveStation(), "Station", "Live station", TrackType.STREAM));
        // Info is fetched for the station and then for the tone, so after recreation dialog 2 must
        // show the tone's fields and no station text from the earlier fetch.
        contextEntry(screen, 1, 6);
        awaitFetch();
        contextEntry(screen, 0, 6);
        awaitFetch();
        controller.recreate();
        screen = controller.get();
        host.deliver();
        assertEquals("Tone G4", text(screen, R.id.track_title));
        // trackInfoShown survives recreation, which is what tells the host to re-create dialog 2.
        assertTrue(screen.trackInfoShown);
        // Robolectric does not restore managed dialogs; the host re-creates dialog 2 here.
        screen.showDialog(2);
        assertEquals("Tone G4", info(R.id.title_text));
        assertEquals("Band third_tone.wav", info(R.id.artist_text));
        assertEquals("Bundled", info(R.id.description_text));
        assertNull(info(R.id.shoutcast_text));
    }
}
