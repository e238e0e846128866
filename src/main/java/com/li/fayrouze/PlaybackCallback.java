/*
 * Receives the load result for one item and hands it, with that item, to the player's
 * postTrackInfo. On errors only codes -3 and -1 record the uri in lastBadHtml.
 */
package com.li.fayrouze;

final class PlaybackCallback
    implements LoadListener
{
	final Audio72665 player;
    final AudioItem item;

    PlaybackCallback( Audio72665 audio72665, AudioItem audioitem )
    {
    	player = audio72665;
        item = audioitem;
    }

    @Override
    public final void onLoaded( LoadResult loadresult)
    {
        player.postTrackInfo( item, loadresult );
    }

    @Override
    public final void onError( String uri, int code)
    {
        // Codes -3 and -1 keep the message in lastBadHtml. Any other code is ignored.
        switch( code)
        {
        case -3:
            player.lastBadHtml = uri;
            break;

        case -1:
            player.lastBadHtml = uri;
            break;
        }
    }
}
