package com.li.fayrouze;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file, given by path or by URL, on a background thread and delivers
 * them to the listener on the UI thread, as {@link MetadataLoader} does for bundled tracks.
 */
public final class FileInfoTask extends AsyncTask<String, Void, AudioMetadata> implements InfoTask {

    private InfoListener listener;

    public FileInfoTask(final InfoListener l) {
        listener = l;
    }

    @Override
    protected AudioMetadata doInBackground(final String... uris) {
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // A plain path is opened as a file; a URL needs the variant that takes headers.
            if (uris[0].contains("://")) {
                mmr.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                mmr.setDataSource(uris[0]);
            }
            final String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new AudioMetadataBuilder()
                    .title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .artist(artist != null ? artist
                            : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            // An unreadable file or URL yields empty metadata instead of failing the task.
            e.printStackTrace();
            return AudioMetadata.empty();
        } finally {
            try {
                mmr.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final AudioMetadata metadata) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
