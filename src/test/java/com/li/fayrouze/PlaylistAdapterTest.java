/*
 * Builds a two-item playlist with current index 1, wraps it in a PlaylistAdapter using a row
 * layout, and renders each row into a ListView parent. It checks the titles and that only the
 * current row's title is bold. It then moves the current index and renders row 1 again into its
 * existing view to check that the bold is removed.
 */
package com.li.fayrouze;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void showsTheTitlesAndMarksTheCurrentItem() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = new Playlist("id", "name", "", "", Arrays.asList(
                new AudioItem("a.mp3", "First", "", TrackType.ASSET),
                new AudioItem("b.mp3", "Second", "", TrackType.ASSET)));
        // Index 1 is the second item, so "Second" should be the bold one.
        playlist.setCurrentIndex(1);
        PlaylistAdapter adapter = new PlaylistAdapter(context, playlist, R.layout.audio_list_row_audio72647);
        ListView list = new ListView(context);

        assertEquals(2, adapter.getCount());
        TextView first = adapter.getView(0, null, list).findViewById(R.id.row_title);
        TextView second = adapter.getView(1, null, list).findViewById(R.id.row_title);
        assertEquals("First", first.getText().toString());
        assertEquals("Second", second.getText().toString());
        assertEquals(Typeface.NORMAL, style(first));
        assertEquals(Typeface.BOLD, style(second));

        // The screens redraw after the current item moves: a reused row loses its mark.
        playlist.setCurrentIndex(0);
        // second is passed back as the view to reuse, so the next check reads the same object the
        // adapter was handed.
        adapter.getView(1, second, list);
        assertEquals(Typeface.NORMAL, style(second));
    }

    /**
     * A TextView with no typeface set returns null, and this helper counts that as NORMAL.
     */
    private static int style(TextView view) {
        return view.getTypeface() == null ? Typeface.NORMAL : view.getTypeface().getStyle();
    }
}
