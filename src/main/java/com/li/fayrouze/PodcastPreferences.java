package com.li.fayrouze;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player settings the screens read on every start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored player type, kept by name in the screens' preferences; STREAM when none is
     * stored.
     */
    public static PlayerType getPlayerType(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences("com.li.fayrouze.AudioActivity", Context.MODE_PRIVATE);
        return PlayerType.valueOf(preferences.getString("PlayerType", PlayerType.STREAM.name()));
    }
}
