package com.li.fayrouze;

/**
 * Receives a live stream's station info for Audio72666 from HtmlFetchTask, on the task's thread,
 * and hands it to the screen, which posts it to the UI thread.
 */
final class HtmlLoadCallback
    implements LoadListener
{
	final Audio72666 player;
    final AudioItem item;

    HtmlLoadCallback( Audio72666 audio72666, AudioItem audioitem )
    {
    	player = audio72666;
        item = audioitem;
    }

    @Override
    public final void onLoaded( LoadResult loadresult)
    {
        // The loaded result is handed on together with the item this callback was created for.
        player.postTrackInfo( item, loadresult );
    }

    @Override
    public final void onError( String uri, int code)
    {
        // Codes -3 and -1 remember the stream's uri as bad, so it is not fetched again. Any other
        // code is ignored.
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
