/*
 * Writes a 64-byte temp file and wraps it in an AssetFileDescriptor at offset 16 with length 32.
 * Tags, or an exception, are registered with the retriever shadow under the DataSource built from
 * that same descriptor, offset and length. Each test runs MetadataLoader, waits for its background
 * part, optionally cancels, and idles the main looper so delivery can run. The cases are the
 * album-artist fallback, shared empty metadata when the track cannot be read, and no delivery
 * after a cancel.
 */
package com.li.fayrouze;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataLoaderTest {

    /**
     * Receives each metadata object the loader delivers, and each run expects at most one.
     */
    private final List<AudioMetadata> delivered = new ArrayList<>();

    /** The descriptor AssetManager.openFd hands out for a bundled track: a file, offset and length. */
    private static AssetFileDescriptor assetDescriptor() throws Exception {
        // createTempFile gives a unique name, and deleteOnExit removes the file when the JVM
        // exits.
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        // Offset 16 and length 32 end at byte 48, inside the 64 bytes written, like a bundled
        // track packed inside a larger file.
        return new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
    }

    /** The key the retriever's shadow files the descriptor under, as MetadataLoader opens it. */
    private static DataSource source(AssetFileDescriptor afd) {
        // The shadow finds tags only under this exact descriptor, offset and length, so the loader
        // has to open the descriptor with the same three values.
        return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
    }

    private MetadataLoader run(AssetFileDescriptor afd, boolean cancelBeforeDelivery) throws Exception {
        MetadataLoader loader = new MetadataLoader(delivered::add);
        loader.execute(afd);
        // get() returns once the background work ends, so a cancel placed here falls after that
        // work but before the looper runs the delivery.
        loader.get();
        if (cancelBeforeDelivery) {
            loader.cancel(true);
        }
        shadowOf(getMainLooper()).idle();
        return loader;
    }

    @Test
    public void deliversTagsWithAlbumArtistWhenArtistIsMissing() throws Exception {
        AssetFileDescriptor afd = assetDescriptor();
        DataSource source = source(afd);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Li Beirut");
        // No artist key is set, only album artist, so getArtist returning "Fairuz" shows the
        // fallback.
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUMARTIST, "Fairuz");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Concerto");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1987");

        run(afd, false);

        assertEquals(1, delivered.size());
        assertEquals("Fairuz", delivered.get(0).getArtist());
        assertEquals("Concerto", delivered.get(0).getAlbum());
        assertEquals("1987", delivered.get(0).getYear());
    }

    @Test
    public void unreadableTrackDeliversEmptyMetadata() throws Exception {
        AssetFileDescriptor afd = assetDescriptor();
        // The shadow throws for this source, and the loader still delivers exactly once: the
        // shared empty instance, as assertSame checks.
        ShadowMediaMetadataRetriever.addException(source(afd),
                new IllegalArgumentException("not audio"));

        run(afd, false);

        assertEquals(1, delivered.size());
        assertSame(AudioMetadata.empty(), delivered.get(0));
    }

    @Test
    public void loaderCancelledBeforeDeliveryDeliversNothing() throws Exception {
        AssetFileDescriptor afd = assetDescriptor();
        ShadowMediaMetadataRetriever.addMetadata(source(afd), METADATA_KEY_ALBUM, "Concerto");

        // The loader reports cancelled even though its background work had finished, and nothing
        // was delivered, so delivery depends on the cancel state.
        assertTrue(run(afd, true).isCancelled());

        assertTrue(delivered.isEmpty());
    }
}
