package com.li.fayrouze;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist list(String id, String... uris) {
        AudioItem[] items = new AudioItem[uris.length];
        for (int i = 0; i < uris.length; i++) {
            items[i] = new AudioItem(uris[i], "T" + i, "", TrackType.ASSET);
        }
        return new Playlist(id, "", "", "f", Arrays.asList(items));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = list("a", "0", "1", "2");
        p.setCurrentIndex(2);
        assertFalse(p.advance(PlaylistAdvance.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.setRepeatMode(RepeatMode.ONE_TRACK);
        assertTrue(p.advance(PlaylistAdvance.AUTOMATIC));
        assertEquals(2, p.getCurrentIndex());
        assertFalse(p.advance(PlaylistAdvance.MANUAL));
        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        assertTrue(p.advance(PlaylistAdvance.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.setRepeatMode(RepeatMode.OFF);
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndVisitsEachTrackOnce() {
        Playlist p = list("a", "0", "1", "2", "3", "4");
        p.setCurrentIndex(3);
        p.setPlayOrder(PlayOrder.SHUFFLE);
        p.shuffle();
        boolean[] seen = new boolean[5];
        seen[3] = true;
        for (int i = 0; i < 4; i++) {
            assertTrue(p.advance(PlaylistAdvance.MANUAL));
            assertFalse(seen[p.getCurrentIndex()]);
            seen[p.getCurrentIndex()] = true;
        }
        assertFalse(p.advance(PlaylistAdvance.MANUAL));
        p.setPlayOrder(PlayOrder.SEQUENTIAL);
        p.setCurrentIndex(1);
        p.advance(PlaylistAdvance.MANUAL);
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void comparisons() {
        Playlist a = list("a", "0", "1");
        Playlist same = list("a", "0", "1");
        Playlist other = list("b", "0", "2");
        assertTrue(a.isSamePlaylist(same));
        assertFalse(a.isSamePlaylist(other));
        assertFalse(a.isSamePlaylist(null));
        assertTrue(a.hasSameTracks(same));
        assertFalse(a.hasSameTracks(other));
        assertTrue(a.hasSameOrder(same));
        assertFalse(a.isIdenticalTo(same));
        assertTrue(a.isIdenticalTo(a));
        assertEquals(1, a.indexOfUri("1"));
        assertEquals(-1, a.indexOfUri("x"));
        assertFalse(AudioItem.isSame(null, a.getItem(0)));
        assertFalse(AudioItem.empty().isSame(AudioItem.empty()));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://example.com/s", "Title", "D", TrackType.STREAM, "Ar", "Al", "2001", "G", "S");
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(back.isSame(item));
        assertEquals(Arrays.asList("Title", "D", "Ar", "Al", "2001", "G", "S"), Arrays.asList(back.getTitle(),
                back.getDescription(), back.getArtist(), back.getAlbum(), back.getYear(), back.getGenre(), back.getShoutcast()));
        assertTrue(back.getType().isLiveStream());
        assertTrue(back.showsUri());
        assertFalse(back.isCacheable());
    }
}
