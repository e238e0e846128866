/*
 * Clears showingTrackInfo when any button of its dialog is pressed, whatever the button index.
 */
package com.li.fayrouze;

import android.content.DialogInterface;

final class DismissOnClickListener
    implements android.content.DialogInterface.OnClickListener
{
	final Audio72665 player;

	DismissOnClickListener( Audio72665 audio72665 )
    {
		player = audio72665;
    }

    @Override
    public final void onClick( DialogInterface dialoginterface, int i)
    {
    	player.showingTrackInfo = false;
    }
}
