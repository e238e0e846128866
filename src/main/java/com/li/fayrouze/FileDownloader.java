package com.li.fayrouze;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, asking for ACCEPT_HEADER and refusing a
 * response whose type is one of UNACCEPTABLE_MIME_TYPES. It broadcasts DOWNLOADING once the
 * response is accepted, then DOWNLOADED (with AUTOPLAY echoed), CANCELLED or ERROR (with
 * ERROR_MESSAGE), each with FROM_URI. Without OVERWRITE an existing TO_PATH is refused. A file left
 * unfinished is deleted.
 */
public class FileDownloader extends IntentService {

    /**
     * The uri of the last CANCEL. Set on the main thread while the worker thread downloads.
     */
    private volatile String cancelledUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is taken here, on the main thread, so it reaches the download that runs now
     * instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.li.fayrouze.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelledUri = intent.getStringExtra("com.li.fayrouze.extra.FROM_URI");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A queued CANCEL has already been handled in onStartCommand.
        if (intent == null || intent.getAction() != null) return;
        String fromUri = intent.getStringExtra("com.li.fayrouze.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.li.fayrouze.extra.TO_PATH");
        String accept = intent.getStringExtra("com.li.fayrouze.extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra("com.li.fayrouze.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.li.fayrouze.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.li.fayrouze.extra.UNACCEPTABLE_MIME_TYPES");
        // A cancel can only be meant for a download that has announced DOWNLOADING, so an older
        // one is forgotten here.
        cancelledUri = null;

        File file = new File(toPath);
        if (!overwrite && file.exists()) {
            broadcastError(fromUri, "File already exists: " + toPath);
            return;
        }
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(fromUri, "HTTP " + code + " for " + fromUri);
                return;
            }
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                broadcastError(fromUri, "Unacceptable content type " + mimeType + " for " + fromUri);
                return;
            }
            broadcast("com.li.fayrouze.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath);

            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            boolean cancelled = false;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (fromUri.equals(cancelledUri)) {
                    cancelled = true;
                    break;
                }
                out.write(buffer, 0, n);
            }
            out.close();
            if (cancelled) {
                file.delete();
                broadcast("com.li.fayrouze.FileDownloader.broadcast.CANCELLED", fromUri, toPath);
                return;
            }
            Intent done = newBroadcast("com.li.fayrouze.FileDownloader.broadcast.DOWNLOADED", fromUri, toPath);
            done.putExtra("com.li.fayrouze.extra.AUTOPLAY", autoplay);
            sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            // Only a file this download began is deleted.
            if (out != null) {
                file.delete();
            }
            broadcastError(fromUri, e.toString());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Already reported, or already closed.
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(String action, String fromUri, String toPath) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.li.fayrouze.extra.FROM_URI", fromUri);
        intent.putExtra("com.li.fayrouze.extra.TO_PATH", toPath);
        return intent;
    }

    private void broadcast(String action, String fromUri, String toPath) {
        sendBroadcast(newBroadcast(action, fromUri, toPath));
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = newBroadcast("com.li.fayrouze.FileDownloader.broadcast.ERROR", fromUri, null);
        intent.putExtra("com.li.fayrouze.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
