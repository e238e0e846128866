package com.li.fayrouze;

/**
 * Shows dialog 2 with only the title and path. Every metadata field is blanked first.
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
        Audio72665.access$5000( player );
        Audio72665.access$5300( player);
        player.trackTitle = item.getTitle();
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackYear = "";
        player.trackShoutcast = "";
        player.trackPath = item.getPath();
        Audio72665.access$4600( player );
        player.showingTrackInfo = true;
        player.showDialog( 2 );
    }
}
