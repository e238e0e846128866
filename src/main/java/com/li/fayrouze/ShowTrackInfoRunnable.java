/*
 * Ends a pending track info load without metadata and shows dialog 2 built from the item alone.
 */
package com.li.fayrouze;

/**
 * Shows dialog 2 with only the title and description. Every metadata field is blanked first.
 */
final class ShowTrackInfoRunnable
    implements Runnable
{
	final Audio72665 player;
    final AudioItem item;

    ShowTrackInfoRunnable( Audio72665 audio72665, AudioItem audioitem )
    {
    	player = audio72665;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        player.removeDialog( 3 );
        // currentTask and trackInfoItem are cleared so CancelLoadOnCancelListener sees no load in
        // progress.
        player.currentTask = null;
        player.trackInfoItem = null;
        player.trackTitle = item.getTitle();
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackShoutcast = "";
        player.trackDescription = item.getDescription();
        player.showingTrackInfo = true;
        player.showDialog( 2 );
    }
}
