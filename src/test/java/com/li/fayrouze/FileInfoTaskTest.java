/*
 * Registers artist, album artist, album and year tags for one file path with the retriever shadow,
 * then runs FileInfoTask on that path. It waits for the background part with get() and idles the
 * main looper so the delivery callback runs. It then checks that exactly one AudioMetadata arrives
 * carrying the artist, album and year.
 */
package com.li.fayrouze;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileInfoTaskTest {

    @Test
    public void deliversTheTagsOfAFileTrack() throws Exception {
        String path = "/sdcard/Music/nassam.mp3";
        // Both artist and album artist are set, and the artist value is the one expected back.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Fairuz");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUMARTIST, "Rahbani");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Nassam Alayna");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1973");
        List<AudioMetadata> delivered = new ArrayList<>();

        FileInfoTask task = new FileInfoTask(delivered::add);
        task.execute(path);
        // get() only waits for the background work, and the delivery into the list still needs the
        // main looper to run.
        task.get();
        shadowOf(getMainLooper()).idle();

        assertEquals(1, delivered.size());
        assertEquals("Fairuz", delivered.get(0).getArtist());
        assertEquals("Nassam Alayna", delivered.get(0).getAlbum());
        assertEquals("1973", delivered.get(0).getYear());
    }
}
