package com.li.fayrouze;

/**
 * Shows Audio72666's track info dialog (dialog 2) with only the title and description, when a
 * bundled track could not be opened. Every metadata field is blanked first.
 */
final class InfoFailedRunnable
    implements Runnable
{
	final Audio72666 player;
    final AudioItem item;

    InfoFailedRunnable( Audio72666 audio72666, AudioItem audioitem )
    {
    	player = audio72666;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog( Audio72666.AUDIO_DIALOG_GETTING_TRACK_INFO );
        player.infoTask = null;
        player.pendingItem = null;
        player.trackInfoTitle = item.getTitle();
        player.trackInfoArtist = "";
        player.trackInfoAlbum = "";
        player.trackInfoYear = "";
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        player.showingTrackInfo = true;
        player.showDialog( Audio72666.AUDIO_DIALOG_TRACK_INFO );
    }
}
