/*
 * Tests the interstitial gate in three cases. Screens open at once until an ad is loaded, and
 * after that the start waits for the ad's onAdClosed. Showing an ad pauses a playing AudioService,
 * and closing the ad sends ACTION_PLAY_IF_PAUSED for the paused item. A failed load replaces the
 * ad object. The test calls the ad listener's callbacks itself and hands queued service intents to
 * the service directly.
 */
package com.li.fayrouze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/**
 * The interstitial gate of ActivityLauncher and the resume after an ad, with the test playing the
 * ad SDK's part (the stand-in never loads an ad by itself).
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void setUp() {
        // Both fields are static and outlive a single test, so they are reset to start every test
        // with no helper and no paused item.
        LifecycleHelper.helper = null;
        InterstitialHelperBase.pausedItem = null;
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /**
     * Returns the intent the launch started, or null when the launch started nothing.
     */
    private Intent open() {
        ActivityLauncher.launchActivityByName(home, "Audio72666", "Playlist");
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void aScreenOpensAtOnceWithoutAnAdAndOnlyAfterALoadedAdIsDismissed() {
        // The first two opens start the screen at once, and after them LifecycleHelper.helper
        // holds an interstitialAd that the test can mark loaded.
        assertNotNull(open());
        assertNotNull(open());
        InterstitialAd ad = LifecycleHelper.helper.interstitialAd;
        ad.getAdListener().onAdLoaded();

        // With a loaded ad, opening starts nothing; the start happens only when onAdClosed runs,
        // after which the helper's ad is cleared.
        assertNull(open());
        ad.getAdListener().onAdClosed();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio72666.class.getName(), started.getComponent().getClassName());
        assertNull(LifecycleHelper.helper.interstitialAd);
    }

    @Test
    public void audioPausedForAnAdResumesWhenItCloses() throws Exception {
        // The transform keys an asset descriptor's data source by its offset. The key built here
        // therefore matches the one built when the service opens the same asset, and that source
        // is given a 1000 ms duration.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio72647/first_tone.wav");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                fd.getLength()), new MediaInfo(1000, 0));
        fd.close();
        // Any bindService for AudioCacheService is answered with the binder of a created instance
        // of that service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(new Intent()));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Intent bind = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
        // A one-item playlist of a bundled asset is given to the service and synced, then played
        // from track index 0 through a start intent.
        service.setPlaylist(new Playlist("Audio72647", "", "", "Audio72647",
                Arrays.asList(new AudioItem("first_tone.wav", "Tone", "", TrackType.ASSET))));
        service.syncPlaylist();
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        // Playback begins through looper work, so the main looper is idled before isPlaying is
        // checked.
        idle();
        assertTrue(service.isPlaying());

        InterstitialHelper helper = new InterstitialHelper(home);
        helper.loadNextAd();
        AdListener ad = helper.interstitialAd.getAdListener();
        ad.onAdLoaded();
        // showAd returns true because the ad was just marked loaded, and the runnable it is given
        // does nothing.
        assertTrue(helper.showAd(home, () -> { }));
        idle();
        // Showing the ad queues a service start rather than pausing the service directly, so the
        // state reads Paused only after that start is delivered.
        deliverStartedServices(service);
        assertEquals(PlaybackState.Paused, service.getState());

        ad.onAdClosed();
        Intent resume = shadowOf(app).peekNextStartedService();
        assertEquals(AudioService.ACTION_PLAY_IF_PAUSED, resume.getAction());
        // The resume intent carries the paused item as an extra, and it must match the service's
        // current item.
        assertTrue(service.getCurrentItem().isSame(resume.getParcelableExtra(AudioService.EXTRA_AUDIO_ITEM)));
        deliverStartedServices(service);
        assertEquals(PlaybackState.Playing, service.getState());
        // The paused item is cleared once the resume has been sent.
        assertNull(InterstitialHelperBase.pausedItem);
    }

    @Test
    public void aFailedLoadDropsTheAdAndAsksForTheNext() {
        InterstitialHelper helper = new InterstitialHelper(home);
        helper.loadNextAd();
        InterstitialAd failed = helper.interstitialAd;
        // After the failure the helper holds a new ad object, and the test then checks that the
        // new one can load.
        failed.getAdListener().onAdFailedToLoad(3);

        InterstitialAd next = helper.interstitialAd;
        assertNotSame(failed, next);
        next.getAdListener().onAdLoaded();
        assertTrue(next.isLoaded());
    }

    /** Hands every service start the app made to the service, as the host does. */
    private void deliverStartedServices(AudioService service) {
        // The loop drains the started-service queue, so a start queued while another is handled is
        // delivered too; the looper is idled after each one.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 1);
            idle();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
