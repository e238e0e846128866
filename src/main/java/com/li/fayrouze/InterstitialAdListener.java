/*
 * Relays interstitial ad events from the Google Mobile Ads SDK to an InterstitialHelper and, when
 * the ad closes, restarts audio recorded in InterstitialHelperBase through AudioService.
 */
package com.li.fayrouze;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener extends AdListener {

    final InterstitialHelper helper;

    InterstitialAdListener(final InterstitialHelper h) {
        helper = h;
    }

    @Override
    public final void onAdLoaded() {
        helper.onLoadComplete();
    }

    @Override
    public final void onAdClosed() {
        helper.interstitialAd = null;
        final Context context = InterstitialHelperBase.adContext;
        // Audio is restarted only when a context was stored and resumeAfterAd is set; adContext is
        // cleared below either way.
        if (context != null && InterstitialHelperBase.resumeAfterAd) {
            InterstitialHelperBase.onAdFinished(context);
            final AudioItem audioItem = InterstitialHelperBase.pausedItem;
            if (audioItem != null) {
                final Intent intent = new Intent("com.li.fayrouze.audio.action.PLAY_IF_PAUSED",
                        null, context, AudioService.class);
                intent.putExtra("com.li.fayrouze.extra.AUDIO_ITEM", audioItem);
                context.startService(intent);
                // Clearing pausedItem keeps a later close from restarting the same item.
                InterstitialHelperBase.pausedItem = null;
            } else {
                InterstitialHelperBase.audioPaused = false;
            }
        }
        InterstitialHelperBase.adContext = null;
        helper.onAdDismissed();
    }

    /**
     * On failure the helper is told loading has ended, the ad reference is dropped, and the next
     * load starts straight away.
     */
    @Override
    public final void onAdFailedToLoad(final int errorCode) {
        helper.onLoadComplete();
        helper.interstitialAd = null;
        helper.loadNextAd();
    }
}
