package com.li.fayrouze;

final class PrepareTrackRunnable
    implements Runnable
{
	final Audio72665 player;
    final AudioItem item;
    final LoadResult callback;

    PrepareTrackRunnable( Audio72665 audio72665, AudioItem audioitem, LoadResult loadresult )
    {
        player = audio72665;
        item = audioitem;
        callback = loadresult;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before track info is posted and dialog 2 shown, with
        // showingTrackInfo already true.
        player.removeDialog( 3 );
        player.postTrackInfo( item, callback );
        Audio72665.access$4600( player );
        player.showingTrackInfo = true;
        player.showDialog( 2 );
        Audio72665.access$4100( player, item.getId() );
    }
}
