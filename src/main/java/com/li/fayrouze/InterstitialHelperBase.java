package com.li.fayrouze;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * What an interstitial ad leaves behind while it shows: the context it was shown from, whether
 * playback resumes when it closes, and the item of this app's audio that was paused for it.
 */
class InterstitialHelperBase {

    static Context adContext;
    static boolean resumeAfterAd;
    static AudioItem pausedItem;
    static boolean audioPaused;

    private static ServiceConnection audioConnection;

    /**
     * Called as an ad shows over the context. If AudioService runs and plays, its audio is paused
     * and the item recorded. The service is reached by binding without creating it, so an app that
     * plays nothing is left as it is.
     */
    static void pauseAudioForAd(final Context context) {
        adContext = context;
        resumeAfterAd = true;
        audioConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                AudioService service = (AudioService) ((ServiceBinder) binder).getService();
                if (service.isPlaying()) {
                    pausedItem = service.getCurrentItem();
                    audioPaused = true;
                    context.startService(new Intent(service.getPauseAction(), null, context, AudioService.class));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        context.bindService(new Intent(AudioService.ACTION_START, null, context, AudioService.class), audioConnection, 0);
    }

    /** The ad closed: the binding made when it showed is released. */
    static void onAdFinished(Context context) {
        if (audioConnection != null) {
            context.unbindService(audioConnection);
            audioConnection = null;
        }
    }
}
