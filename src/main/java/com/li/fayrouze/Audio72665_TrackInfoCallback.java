/*
 * Receives loaded metadata for one item, fills the screen's track info fields from it and from the
 * item, and replaces dialog 3 with dialog 2.
 */
package com.li.fayrouze;

final class Audio72665_TrackInfoCallback
    implements InfoListener
{
	final Audio72665 player;
    final AudioItem item;

    Audio72665_TrackInfoCallback( Audio72665 audio72665, AudioItem audioitem )
    {
    	player = audio72665;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded( AudioMetadata audiometadata )
    {
        player.removeDialog( 3 );
        player.currentTask = null;
        player.trackTitle = item.getTitle();
        // A null result blanks artist, album and year. Title and description always come from the
        // item itself.
        if ( audiometadata != null )
        {
        	player.trackArtist = audiometadata.getArtist();
        	player.trackAlbum = audiometadata.getAlbum();
        	player.trackYear = audiometadata.getYear();
        } else
        {
        	player.trackArtist = "";
        	player.trackAlbum = "";
        	player.trackYear = "";
        }
        player.trackShoutcast = "";
        player.trackDescription = item.getDescription();
        player.showingTrackInfo = true;
        // trackInfoItem is cleared along with currentTask, so CancelLoadOnCancelListener finds no
        // load to cancel.
        player.trackInfoItem = null;
        player.showDialog( 2 );
    }
}
