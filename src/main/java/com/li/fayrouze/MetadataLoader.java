/*
 * Reads tags from an asset's audio on a background thread with MediaMetadataRetriever and hands
 * the result to an InfoListener on the main thread. A null descriptor or any extraction error
 * yields AudioMetadata.empty(), and cancelling drops the listener so no result is delivered.
 */
package com.li.fayrouze;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Void, AudioMetadata>
		implements InfoTask {

    private InfoListener listener;

	public MetadataLoader(final InfoListener l) {
		listener = l;
	}

	/**
	 * Only files[0] is read; an empty array throws at that index.
	 */
	private static AudioMetadata extractMetadata(final AssetFileDescriptor... files) {
		if (files[0] != null) {
			final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
			try {
				final AssetFileDescriptor fd = files[0];
				// Offset and length limit reading to the asset's own bytes, since an
				// AssetFileDescriptor can point into a larger file.
				mmr.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
					fd.getLength());
				// Artist falls back to the album-artist tag when the artist tag is null; the other
				// fields take their tags as they are, which may be null.
				return new AudioMetadataBuilder()
					.title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
							mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
							mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
					.album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
					.build();
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			} catch(RuntimeException re) {
				re.printStackTrace();
			}
			finally {
				// Release runs on success and failure alike; an IOException from it is only
				// printed.
				try {
					mmr.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return AudioMetadata.empty();
	}

	@Override
	protected final AudioMetadata doInBackground(final AssetFileDescriptor... files) {
		return extractMetadata(files);
	}

	@Override
	protected final void onPostExecute(final AudioMetadata metadata) {
		if (!isCancelled() && listener != null) {
             listener.onMetadataLoaded(metadata);

		}
	}

    @Override
    protected final void onCancelled() {
        listener = null;
    }
}
