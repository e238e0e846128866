package com.li.fayrouze;

import android.content.DialogInterface;

/**
 * Cancelling Audio72666's "getting track info" dialog (dialog 3) cancels the running info fetch.
 */
final class ProgressCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
	final Audio72666 player;

	ProgressCancelListener( Audio72666 audio72666 )
    {
		player = audio72666;
    }

    @Override
    public final void onCancel( DialogInterface dialoginterface )
    {
        // With no task running nothing happens. Otherwise the task is cancelled with interruption
        // allowed, then dialog 3 is removed.
        if ( player.infoTask != null )
        {
        	player.infoTask.cancel( true );
            player.pendingItem = null;
            player.infoTask = null;
            player.removeDialog( Audio72666.AUDIO_DIALOG_GETTING_TRACK_INFO );
        }
    }
}
