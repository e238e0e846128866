package com.li.fayrouze;

final class PrepareTrackRunnable
    implements Runnable
{
	final Audio72665 player;
    final AudioItem item;
    final LoadResult metadata;

    PrepareTrackRunnable( Audio72665 audio72665, AudioItem audioitem, LoadResult loadresult )
    {
        player = audio72665;
        item = audioitem;
        metadata = loadresult;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the track info fields are filled and dialog 2 shown, with
        // showingTrackInfo already true.
        player.removeDialog( 3 );
        player.setStreamTrackInfo( item, metadata );
        player.showingTrackInfo = true;
        player.showDialog( 2 );
    }
}
