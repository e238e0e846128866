/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message. currentTask
 * and trackInfoItem are left as they are.
 */
package com.li.fayrouze;

import android.widget.Toast;

final class ToastErrorRunnable
    implements Runnable
{
	final Audio72665 player;

    ToastErrorRunnable(Audio72665 audio72665)
    {
        player = audio72665;
    }

    @Override
    public final void run()
    {
        player.removeDialog( 3 );
        Toast.makeText( player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
