package com.li.fayrouze;

import android.content.DialogInterface;

/**
 * Cancelling Audio72666's track info dialog (dialog 2) clears showingTrackInfo, as its OK button
 * does.
 */
final class InfoCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
	final Audio72666 player;

	InfoCancelListener( Audio72666 audio72666 )
    {
		player = audio72666;
    }

    @Override
    public final void onCancel( DialogInterface dialoginterface)
    {
    	player.showingTrackInfo = false;
    }
}
