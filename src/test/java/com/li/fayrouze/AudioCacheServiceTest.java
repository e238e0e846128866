/*
 * Tests the cache service's download, delete and load/save flows against a local HttpServer that
 * serves an audio body, a slow copy of it and an HTML page. The service is built once per test.
 * Each helper service it starts is taken from the application's started-service queue by startNext
 * and run in a fresh controller. waitFor polls the service's state while idling the main looper,
 * so posted results land before the assertions, and each broadcast is checked by the latest one
 * sent with its action.
 */
package com.li.fayrouze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService with its downloader, loader and saver, each started service delivered to the
 * real service as the host would, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of the cache service's intent extras.
     */
    private static final String EXTRA = "com.li.fayrouze.extra.";
    /**
     * setUp fills the body as (byte) i, so a byte-exact read catches truncation or reordering.
     */
    private static final byte[] AUDIO = new byte[50000];

    /**
     * The slow handler blocks on this latch; tearDown counts it down so a handler still waiting
     * ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Written by server threads and read by the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private ShadowApplication app;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
        // Port 0 takes a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", ex -> serve(ex, "audio/mpeg", AUDIO, false));
        server.createContext("/slow.mp3", ex -> serve(ex, "audio/mpeg", AUDIO, true));
        server.createContext("/page.html", ex -> serve(ex, "text/html; charset=utf-8", "<html></html>".getBytes(), false));
        // A cached pool keeps a blocked slow response from stalling the other contexts.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        app = shadowOf(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /** The slow response sends half its body, then waits for the test before the rest. */
    private void serve(HttpExchange ex, String type, byte[] body, boolean slow) throws IOException {
        accept = ex.getRequestHeaders().getFirst("Accept");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        OutputStream out = ex.getResponseBody();
        // Half the body is flushed first, so the client has begun reading and the service can
        // report DOWNLOADING before the rest.
        out.write(body, 0, body.length / 2);
        out.flush();
        try {
            // Waits up to 10 seconds for the test's release; a client that disconnected surfaces
            // as the caught IOException.
            if (slow) release.await(10, TimeUnit.SECONDS);
            out.write(body, body.length / 2, body.length - body.length / 2);
            out.close();
        } catch (InterruptedException | IOException e) {
            // The client went away.
        }
    }

    private <T extends Service> ServiceController<T> startNext(Class<T> serviceClass) {
        // Fails unless the next started intent targets the expected class; it is then run with
        // flags 0 and start id 1.
        Intent intent = app.getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round sleeps 10 ms and idles the main looper, failing once 10 seconds pass.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = app.getBroadcastIntents();
        // Scans newest first and returns null when the action was never broadcast.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        return null;
    }

    private ServiceController<FileDownloader> download(String uri) {
        // A DOWNLOAD request with autoplay makes the service start FileDownloader, which startNext
        // runs and returns.
        Intent intent = new Intent("com.li.fayrouze.AudioCache.action.DOWNLOAD");
        intent.putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true);
        service.onStartCommand(intent, 0, 1);
        return startNext(FileDownloader.class);
    }

    @Test
    public void downloadStoresTheFileInTheCacheDir() throws Exception {
        String uri = base + "/song.mp3";
        download(uri);
        waitFor(() -> service.getStatus(uri) == CacheState.DOWNLOADED);

        File file = new File(service.getFilePath(uri));
        // The file lands directly in the cache directory and matches the served bytes.
        assertEquals(new File(service.getCacheDirPath()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        // The downloader asks for audio.
        assertEquals("audio/*", accept);
        Intent done = lastBroadcast("com.li.fayrouze.AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, done.getStringExtra(EXTRA + "FROM_URI"));
        // The DOWNLOADED broadcast echoes the URI and the autoplay flag.
        assertTrue(done.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Intent status = lastBroadcast("com.li.fayrouze.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals("DOWNLOADED", status.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void htmlPageIsRefusedWithError() throws Exception {
        String uri = base + "/page.html";
        download(uri);
        waitFor(() -> service.getStatus(uri) == CacheState.ERROR);

        Intent error = lastBroadcast("com.li.fayrouze.AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        // An HTML response is refused: the error names the content type and no file or cache entry
        // remains.
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void cancelDuringDownloadLeavesCancelled() throws Exception {
        String uri = base + "/slow.mp3";
        ServiceController<FileDownloader> downloader = download(uri);
        // DOWNLOADING is reached while the slow response waits after its first half.
        waitFor(() -> service.getStatus(uri) == CacheState.DOWNLOADING);

        // Cancelling starts a CANCEL intent for the downloader, handed to the same instance with
        // start id 2.
        service.cancelDownload(uri);
        Intent cancel = app.getNextStartedService();
        assertEquals("com.li.fayrouze.FileDownloader.action.CANCEL", cancel.getAction());
        downloader.get().onStartCommand(cancel, 0, 2);
        // Releasing the response lets the blocked read return so the downloader can observe the
        // cancel.
        release.countDown();
        waitFor(() -> service.getStatus(uri) == CacheState.CANCELLED);

        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "/song.mp3";
        download(uri);
        waitFor(() -> service.getStatus(uri) == CacheState.DOWNLOADED);
        File file = new File(service.getFilePath(uri));
        // Deleting a cached file needs no network.
        shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Intent intent = new Intent("com.li.fayrouze.AudioCache.action.DELETE");
        // Start id 2 follows the download's start id 1.
        service.onStartCommand(intent.putExtra(EXTRA + "FROM_URI", uri), 0, 2);
        waitFor(() -> lastBroadcast("com.li.fayrouze.AudioCache.broadcast.DELETED") != null);

        assertFalse(file.exists());
        // A deleted entry goes back to READY and no longer counts as cached.
        assertEquals(CacheState.READY, service.getStatus(uri));
        assertFalse(service.isCached(uri));
    }

    @Test
    public void requestLoadSavesTheFirstFileAndLoadsTheSecond() throws Exception {
        String uri = base + "/song.mp3";
        // With nothing loaded, the first request starts only the loader.
        service.requestLoad("a.dat");
        startNext(AudioCacheLoader.class);
        waitFor(() -> "a.dat".equals(service.loadedFile));
        // Fills an entry in the map loaded from a.dat.
        service.setStatus(uri, CacheState.DOWNLOADED);
        service.setPath(uri, "/cache/song.mp3");
        service.setCompleted(uri, true);
        service.setItemSize(uri, 7);
        // The loaded map reports its status changes too.
        assertEquals(uri, lastBroadcast("com.li.fayrouze.AudioCache.broadcast.STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));

        // With a.dat loaded, a new request first saves it, announced by SAVED, then starts the
        // loader for b.dat.
        service.requestLoad("b.dat");
        startNext(AudioCacheSaver.class);
        waitFor(() -> "b.dat".equals(service.loadingFile));
        assertEquals("a.dat", lastBroadcast("com.li.fayrouze.AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        startNext(AudioCacheLoader.class);
        waitFor(() -> "b.dat".equals(service.loadedFile));
        // b.dat holds no entry for the URI.
        assertFalse(service.contains(uri));

        // Asking for a.dat again saves b.dat and reloads a.dat, bringing the entry back.
        service.requestLoad("a.dat");
        startNext(AudioCacheSaver.class);
        waitFor(() -> "a.dat".equals(service.loadingFile));
        startNext(AudioCacheLoader.class);
        waitFor(() -> "a.dat".equals(service.loadedFile));

        // The map travels in intents, so it must come back whole from a parcel as well.
        Parcel parcel = Parcel.obtain();
        ((AudioCacheMap) service.cache).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioCacheMap loaded = AudioCacheMap.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Both the service and the copy read from the parcel must report the restored entry
        // through CacheBackend.
        for (CacheBackend map : new CacheBackend[] {service, loaded}) {
            assertEquals(CacheState.DOWNLOADED, map.getStatus(uri));
            assertEquals("/cache/song.mp3", map.getFilePath(uri));
            assertTrue(map.isCached(uri));
            assertEquals(7, map.getItem(uri).size);
        }
        assertNotNull(lastBroadcast("com.li.fayrouze.AudioCache.broadcast.LOADED"));
    }
}
