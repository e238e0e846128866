package com.li.fayrouze;

import android.widget.Toast;

/**
 * Ends Audio72666's "getting track info" dialog (dialog 3) when there is no item to fetch info
 * for, with the unable_to_get_track_info toast.
 */
final class NoItemRunnable
    implements Runnable
{
	final Audio72666 player;

    NoItemRunnable(Audio72666 audio72666)
    {
        player = audio72666;
    }

    @Override
    public final void run()
    {
        player.removeDialog( Audio72666.AUDIO_DIALOG_GETTING_TRACK_INFO );
        Toast.makeText( player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
