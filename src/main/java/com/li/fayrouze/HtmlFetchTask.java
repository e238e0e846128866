package com.li.fayrouze;

import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's station figures from its SHOUTcast status page, "/7.html" on the
 * stream's host and port, whose body is one line:
 * {@code current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title}.
 * The listener is called on the background thread (the screens post from there to their UI
 * handler). On failure it gets {@code onError(uri, code)} and then {@link LoadResult#empty()}, so
 * the waiting dialog still gives way; a cancelled task calls nothing.
 */
public final class HtmlFetchTask extends AsyncTask<String, Void, Void> implements InfoTask {

    /** The status page could not be fetched. */
    private static final int ERROR_FETCH = -1;
    /** The page is not a status line. */
    private static final int ERROR_PARSE = -3;

    private static final int TIMEOUT_MS = 15000;
    /** The status line is short; a server that answers with the audio stream never ends it. */
    private static final int MAX_PAGE_BYTES = 8192;

    private final LoadListener listener;

    public HtmlFetchTask(final LoadListener l) {
        listener = l;
    }

    @Override
    protected Void doInBackground(final String... uris) {
        final String uri = uris[0];
        LoadResult result = null;
        int error = ERROR_PARSE;
        try {
            result = parse(readStatusPage(uri));
        } catch (IOException e) {
            error = ERROR_FETCH;
        }
        // A cancel interrupts the fetch; its failure must not mark the stream's page as bad.
        if (isCancelled()) {
            return null;
        }
        if (result != null) {
            listener.onLoaded(result);
        } else {
            listener.onError(uri, error);
            listener.onLoaded(LoadResult.empty());
        }
        return null;
    }

    private static String readStatusPage(final String uri) throws IOException {
        final URL stream = new URL(uri);
        final URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        final HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast serves the status page only to browsers; other agents get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            final InputStream in = connection.getInputStream();
            final byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int read;
            while (length < buffer.length && (read = in.read(buffer, length, buffer.length - length)) != -1) {
                length += read;
            }
            return new String(buffer, 0, length, "UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** Returns null when the page does not hold the seven fields. */
    private static LoadResult parse(final String page) {
        // The song title may hold commas, so it takes the rest of the line.
        final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new LoadResult(fields[6].trim(), number(fields[1]), number(fields[0]), number(fields[4]),
                    number(fields[2]), number(fields[3]), number(fields[5]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(final String field) {
        return Integer.parseInt(field.trim());
    }
}
