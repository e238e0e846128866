/*
 * Drives Audio72647_PlaylistManager the way the screens do. It builds intents whose actions sit
 * under MANAGER and whose extras sit under EXTRA, runs handleIntent synchronously, and reads back
 * the broadcasts sent. expand() puts a built playlist in the manager's static slot before EXPAND.
 * The other manager tests cover SAVE then LOAD, loads that are stale, missing or corrupt, and SAVE
 * with no playlist. The last two tests call PlaylistExpander directly: once for a screen whose
 * tracks need remote expansion, and once against a local HTTP server serving an M3U.
 */
package com.li.fayrouze;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playlist managers as the screens start them: LOAD, EXPAND and SAVE intents and the broadcasts they answer with. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions are MANAGER+"action."+name and broadcasts are MANAGER+"broadcast."+name, as the
     * assertions spell them.
     */
    private static final String MANAGER = "com.li.fayrouze.Audio72647.PlaylistManager.";
    /**
     * Each extra key is this prefix plus a name, both for the request extras and for the
     * broadcast's PLAYLIST_ID and STATUS.
     */
    private static final String EXTRA = "com.li.fayrouze.PlaylistManager.extra.";
    /**
     * Saved under the app's files directory, where the expand test looks for it with getFilesDir.
     */
    private static final String FILE = "Audio72647_playlist.json";
    private static final String PATH = "Audio72647/playlist_498797_503402_72647";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Hands the intent to the manager's worker as the host does and returns what it broadcast. */
    private List<Intent> handle(String action, String filename) {
        // 86400000 ms is one day, the age limit for every load except the stale case.
        return handle(action, filename, 86400000L);
    }

    private List<Intent> handle(String action, String filename, long maxAge) {
        Intent intent = new Intent(MANAGER + "action." + action, null, app, Audio72647_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio72647_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio72647_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio72647_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio72647_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        // Cleared first so the returned list holds only this intent's broadcasts, with index 0 the
        // first one sent.
        shadowOf(app).clearBroadcastIntents();
        // handleIntent runs the work on the test thread, so the broadcasts are recorded before it
        // returns.
        Robolectric.buildIntentService(Audio72647_PlaylistManager.class, intent).create().handleIntent();
        // A copy, so the returned list stays as it is when the next call clears the recorded
        // broadcasts.
        return new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
    }

    private List<Intent> expand() {
        // EXPAND works on the playlist already in the manager's static slot, so it is set before
        // the intent is handled.
        Audio72647_PlaylistManager.setPlaylist(new PlaylistExpander(app).setPath(PATH).setSource(PlaylistSource.AUTOMATIC)
                .setPlayOrder(PlayOrder.SEQUENTIAL).setRepeatMode(RepeatMode.OFF).setOwner("Audio72647").build());
        return handle("EXPAND", FILE);
    }

    @Test
    public void expandBuildsTheScreenListSavesItAndBroadcastsExpanded() {
        // The first broadcast is EXPANDED with PATH as its playlist id, and the second is SAVED
        // because SAVE_AFTER_EXPANDING is true.
        List<Intent> sent = expand();
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", sent.get(0).getAction());
        assertEquals(PATH, sent.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", sent.get(1).getAction());
        assertTrue(new File(app.getFilesDir(), FILE).isFile());
        Playlist list = Audio72647_PlaylistManager.getPlaylist();
        assertEquals("Audio72647", list.getFolder());
        assertEquals(3, list.size());
        assertEquals("second_tone.wav", list.getTrackUri(1));
        assertTrue(list.getItem(1).isAsset());
        assertEquals(PlaylistStatus.SAVED, Audio72647_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadWithinTheMaxAgeGivesBackTheSavedList() {
        expand();
        Playlist saved = Audio72647_PlaylistManager.getPlaylist();
        // Index, order, repeat mode and state are all changed before SAVE, so the LOAD checks show
        // each one is persisted. Clearing the playlist afterwards forces LOAD to read the file.
        saved.setCurrentIndex(1);
        saved.setPlayOrder(PlayOrder.SHUFFLE);
        saved.shuffle();
        saved.setRepeatMode(RepeatMode.ALL_TRACKS);
        saved.setState(PlaybackState.Paused);
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", handle("SAVE", FILE).get(0).getAction());
        Audio72647_PlaylistManager.setPlaylist(null);

        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", handle("LOAD", FILE).get(0).getAction());
        Playlist loaded = Audio72647_PlaylistManager.getPlaylist();
        assertTrue(loaded.isSamePlaylist(saved));
        assertTrue(loaded.hasSameOrder(saved));
        assertEquals("Audio72647", loaded.getFolder());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, loaded.getRepeatMode());
        assertEquals(PlaybackState.Paused, loaded.getState());
        // Title, description and track type also come back from the file, not only the order.
        assertEquals("Tone E4", loaded.getItem(1).getTitle());
        assertEquals("A one-second sine tone at 330 Hz.", loaded.getItem(1).getDescription());
        assertEquals(TrackType.ASSET, loaded.getItem(1).getType());
    }

    @Test
    public void anOldMissingOrBadFileIsNotLoaded() throws Exception {
        expand();
        // The file is at least 20 ms old when loaded with a 10 ms limit, so the load reports
        // STALE.
        Thread.sleep(20);
        assertNotLoaded(handle("LOAD", FILE, 10), PlaylistStatus.STALE);
        assertNotLoaded(handle("LOAD", "Audio72647_missing.json"), PlaylistStatus.NOT_FOUND);
        // The file is replaced with JSON cut off after its first key, which cannot be parsed, so
        // the load reports ERROR_LOADING.
        FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write("{\"timestamp\":".getBytes("UTF-8"));
        out.close();
        assertNotLoaded(handle("LOAD", FILE), PlaylistStatus.ERROR_LOADING);
    }

    private static void assertNotLoaded(List<Intent> sent, PlaylistStatus status) {
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", sent.get(0).getAction());
        // The status travels as the enum's name string.
        assertEquals(status.name(), sent.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithoutAPlaylistEndsInErrorSaving() {
        // With no playlist in the slot, SAVE answers with an ERROR broadcast carrying
        // ERROR_SAVING.
        Audio72647_PlaylistManager.setPlaylist(null);
        Intent sent = handle("SAVE", FILE).get(0);
        assertEquals(MANAGER + "broadcast.ERROR", sent.getAction());
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), sent.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void theScreensBuilderLeavesRemotePlaylistsToTheManager() {
        // These tracks count as expandable, yet the builder returns null for them, leaving
        // expansion to the manager.
        assertTrue(Playlist.isExpandable(app, R.array.Audio72666_track_types, R.array.Audio72666_track_files));
        assertNull(new PlaylistExpander(app).setPath("Audio72666/playlist_498797_503402_72666").setTracks(app,
                R.array.Audio72666_track_files, R.array.Audio72666_track_titles, R.array.Audio72666_track_descriptions,
                R.array.Audio72666_track_types).build());
    }

    @Test
    public void theManagersExpanderFetchesARemoteM3u() throws Exception {
        // Answers /list.m3u with a two-entry M3U and any other path with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "#EXTM3U\n#EXTINF:-1,Live one\nhttp://127.0.0.1/live\n#EXTINF:215,Song\nsong.mp3\n".getBytes("UTF-8");
            boolean found = exchange.getRequestURI().getPath().equals("/list.m3u");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Playlist list = expander(base + "list.m3u").build();
            // The result has three items: the asset plus the M3U's two entries in place of the
            // playlist entry. The -1 EXTINF duration makes a STREAM, and the relative "song.mp3"
            // is resolved against the server's base URI.
            assertEquals(3, list.size());
            assertEquals("Live one", list.getItem(1).getTitle());
            assertEquals(TrackType.STREAM, list.getItem(1).getType());
            assertEquals(base + "song.mp3", list.getTrackUri(2));
            assertEquals("Song", list.getItem(2).getTitle());
            assertTrue(list.getItem(2).isCacheable());
            // When the M3U answers 404, build returns null.
            assertNull(expander(base + "gone.m3u").build());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Two tracks are given: a bundled asset and a "playlist" entry whose file is the M3U URI.
     */
    private static PlaylistExpander expander(String m3u) {
        return new PlaylistExpander("Audio72666/list", "list").addTracks(new String[] {"first_tone.wav", m3u},
                new String[] {"Tone", "Remote"}, new String[] {"", ""}, new String[] {"asset", "playlist"});
    }
}
