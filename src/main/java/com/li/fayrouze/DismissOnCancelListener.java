/*
 * Clears the player's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled.
 */
package com.li.fayrouze;

import android.content.DialogInterface;

final class DismissOnCancelListener
    implements android.content.DialogInterface.OnCancelListener
{
	final Audio72665 player;

	DismissOnCancelListener( Audio72665 audio72665 )
    {
		player = audio72665;
    }

    @Override
    public final void onCancel( DialogInterface dialoginterface)
    {
    	player.showingTrackInfo = false;
    }
}
