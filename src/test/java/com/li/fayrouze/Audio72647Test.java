package com.li.fayrouze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The Audio72647 screen with the real AudioService and AudioCacheService bound through the
 * application as the host binds them, the intents the screen starts delivered to the real services
 * (and to its playlist manager's worker), and its bundled tones registered with the MediaPlayer
 * shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio72647Test {

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;
    private AudioService audio;
    private ActivityController<Audio72647> controller;
    private Audio72647 screen;

    @Before
    public void registerTonesAndServices() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String tone : new String[] {"first_tone.wav", "second_tone.wav", "third_tone.wav"}) {
            AssetFileDescriptor fd = app.getAssets().openFd("Audio72647/" + tone);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(),
                    fd.getStartOffset(), fd.getLength()), new MediaInfo(10000, 0));
            fd.close();
        }
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.li.fayrouze.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Any other bind the screen makes is for AudioService (START, or PLAY before it is bound).
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent()));
    }

    private Audio72647 open() {
        controller = Robolectric.buildActivity(Audio72647.class).setup();
        screen = controller.get();
        deliver();
        return screen;
    }

    /** Hands every intent the screen started to its service, as the host does, then idles. */
    private void deliver() {
        idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String target = intent.getComponent().getClassName();
            if (target.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (target.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(intent, 0, 1);
            } else if (target.equals(Audio72647_PlaylistManager.class.getName())) {
                Robolectric.buildIntentService(Audio72647_PlaylistManager.class, intent).create().handleIntent();
            }
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        deliver();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int drawable(int id) {
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsTonesBackgroundControlsAndModesAndPlaysTheFirst() {
        open();
        ListView list = screen.getListView();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Tone E4", ((AudioItem) list.getAdapter().getItem(1)).getTitle());
        assertEquals(R.drawable.audio72647_background_image, drawable(R.id.background_image));
        assertEquals(R.drawable.ic_indicator_shuffle_off, drawable(R.id.indicator_shuffle));
        assertEquals(R.drawable.ic_indicator_repeat_off, drawable(R.id.indicator_repeat));
        // A first open with an idle service plays the list's first track.
        assertEquals(PlaybackState.Playing, audio.getState());
        assertSame(screen.playlist, audio.getPlaylist());
        assertEquals("Tone C4", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void rowTapAndTransportButtonsDriveTheService() {
        open();
        shadowOf(screen.getListView()).performItemClick(1);
        deliver();
        assertEquals("second_tone.wav", audio.getCurrentItem().getUri());
        assertEquals("Tone E4", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        assertEquals("0:10", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current));

        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        idle();
        assertEquals(5, audio.getCurrentPosition() / 1000);
        assertEquals("0:05", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View elapsed = screen.findViewById(R.id.time_current);
        int before = elapsed.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(before != elapsed.getVisibility());

        click(R.id.next);
        assertEquals("third_tone.wav", audio.getCurrentItem().getUri());
        click(R.id.prev);
        assertEquals("second_tone.wav", audio.getCurrentItem().getUri());
        click(R.id.stop);
        assertEquals(PlaybackState.Stopped, audio.getState());
        assertEquals("", text(R.id.track_title));
        click(R.id.play);
        assertEquals(PlaybackState.Playing, audio.getState());

        // With another list playing, Next moves only the screen's own list.
        Playlist other = new Playlist("other", "", "", "Audio72647",
                java.util.Collections.singletonList(new AudioItem("first_tone.wav", "Other", "", TrackType.ASSET)));
        audio.setPlaylist(other);
        audio.syncPlaylist();
        int index = screen.playlist.getCurrentIndex();
        click(R.id.next);
        assertEquals(index + 1, screen.playlist.getCurrentIndex());
        assertSame(other, audio.getPlaylist());
    }
}
