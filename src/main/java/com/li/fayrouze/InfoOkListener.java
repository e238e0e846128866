package com.li.fayrouze;

import android.content.DialogInterface;

/**
 * The OK button of Audio72666's track info dialog (dialog 2): the dialog is no longer shown.
 */
final class InfoOkListener
    implements android.content.DialogInterface.OnClickListener
{
	final Audio72666 player;

	InfoOkListener( Audio72666 audio72666 )
    {
		player = audio72666;
    }

    @Override
    public final void onClick( DialogInterface dialoginterface, int i)
    {
    	// Any button clears showingTrackInfo. The button index is ignored.
    	player.showingTrackInfo = false;
    }
}
