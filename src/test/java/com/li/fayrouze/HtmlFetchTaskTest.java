/*
 * Starts a local HttpServer whose /7.html context serves a given page and runs HtmlFetchTask on a
 * URI pointing at that server. The listener records each call in order in calls: a LoadResult for
 * onLoaded and a "uri code" string for onError. The cases are a parsed status line, a page without
 * figures, a port nobody listens on, and a cancel while the request is open. Two latches let the
 * cancel test know the request arrived and hold the reply until after the cancel.
 */
package com.li.fayrouze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HtmlFetchTaskTest {

    /**
     * Both callbacks append to this one list, so the error tests can check order: the error string
     * first, then the empty result.
     */
    private final List<Object> calls = new ArrayList<>();
    private final LoadListener listener = new LoadListener() {
        @Override
        public void onLoaded(LoadResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String uri, int code) {
            calls.add(uri + " " + code);
        }
    };
    /**
     * The handler waits on this latch before replying, for up to 10 seconds, so the cancel test
     * can hold the response.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    /**
     * Counted down as soon as the request reaches the server, telling the cancel test the fetch is
     * in progress.
     */
    private final CountDownLatch asked = new CountDownLatch(1);
    private HttpServer server;

    /** A station on 127.0.0.1 whose /7.html answers with the given page; returns the stream URI. */
    private String station(String page, boolean waitBeforeAnswer) throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress to build
        // the URI.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.countDown();
            try {
                if (waitBeforeAnswer) answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the reply is still sent afterwards.
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The returned URI names a stream path, yet the status test's figures show the task's
        // request is answered from /7.html, the only context served.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private void fetch(String uri) throws Exception {
        HtmlFetchTask task = new HtmlFetchTask(listener);
        task.execute(uri);
        // The timeout turns a hung fetch into a failing test rather than a stuck run.
        task.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void statusPageGivesTheStationFigures() throws Exception {
        // The body "12,1,40,100,9,128,…" reads as current 12, status 1, peak 40, max 100, unique 9
        // and bitrate 128. Everything after the sixth comma is the title, so "Fairuz - Li Beirut,
        // live" keeps its own comma.
        fetch(station("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,100,9,128,Fairuz - Li Beirut, live</body></html>", false));

        assertEquals(1, calls.size());
        LoadResult result = (LoadResult) calls.get(0);
        assertEquals("Fairuz - Li Beirut, live", result.getSongTitle());
        assertEquals(1, result.getStreamStatus());
        assertEquals(12, result.getCurrentListeners());
        assertEquals(9, result.getUniqueListeners());
        assertEquals(40, result.getPeakListeners());
        assertEquals(100, result.getMaxListeners());
        assertEquals(128, result.getBitrate());
    }

    @Test
    public void malformedPageReportsMinusThreeThenTheEmptyResult() throws Exception {
        String uri = station("<html><body>Stream is up</body></html>", false);
        fetch(uri);

        assertEquals(2, calls.size());
        // A page without the comma-separated figures reports -3, and assertSame shows the empty
        // result is one shared instance.
        assertEquals(uri + " -3", calls.get(0));
        assertSame(LoadResult.empty(), calls.get(1));
    }

    @Test
    public void unreachableStationReportsMinusOneThenTheEmptyResult() throws Exception {
        int port;
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // connection is refused and the task reports -1.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        String uri = "http://127.0.0.1:" + port + "/";
        fetch(uri);

        assertEquals(2, calls.size());
        assertEquals(uri + " -1", calls.get(0));
        assertSame(LoadResult.empty(), calls.get(1));
    }

    @Test
    public void taskCancelledDuringTheFetchCallsNothing() throws Exception {
        String uri = station("<body>1,1,1,1,1,64,Song</body>", true);
        ExecutorService background = Executors.newSingleThreadExecutor();
        HtmlFetchTask task = new HtmlFetchTask(listener);
        // A dedicated executor lets the test wait for the task's background thread through
        // shutdown and awaitTermination.
        task.executeOnExecutor(background, uri);
        assertTrue(asked.await(10, TimeUnit.SECONDS));

        // The cancel happens while the server holds the reply, and releasing the reply afterwards
        // means the response arrives after the cancel. The empty calls list then shows neither
        // callback ran.
        task.cancel(true);
        answer.countDown();
        background.shutdown();
        assertTrue(background.awaitTermination(20, TimeUnit.SECONDS));

        assertTrue(calls.isEmpty());
    }
}
