/*
 * Cancels the running track info load when its dialog is cancelled, clearing the pending item and
 * removing dialog 3.
 */
package com.li.fayrouze;

import android.content.DialogInterface;

final class CancelLoadOnCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
	final Audio72665 player;

	CancelLoadOnCancelListener( Audio72665 audio72665 )
    {
		player = audio72665;
    }

    @Override
    public final void onCancel( DialogInterface dialoginterface )
    {
        // A null currentTask means the load already finished or was dropped, so nothing is
        // cleared.
        if ( player.currentTask != null )
        {
        	player.currentTask.cancel( true );
            player.trackInfoItem = null;
            player.currentTask = null;
            player.removeDialog( 3 );
        }
    }
}
