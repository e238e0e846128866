package com.li.fayrouze;

/**
 * Receives a bundled or file track's tags for Audio72666 (from MetadataLoader or FileInfoTask, on
 * the UI thread) and shows them in the track info dialog (dialog 2).
 */
final class FileInfoCallback
    implements InfoListener
{
	final Audio72666 player;
    final AudioItem item;

    FileInfoCallback( Audio72666 audio72666, AudioItem audioitem )
    {
    	player = audio72666;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded( AudioMetadata audiometadata )
    {
        player.removeDialog( Audio72666.AUDIO_DIALOG_GETTING_TRACK_INFO );
        player.infoTask = null;
        player.trackInfoTitle = item.getTitle();
        // Null metadata blanks artist, album and year, so values from an earlier track never
        // linger.
        if ( audiometadata != null )
        {
        	player.trackInfoArtist = audiometadata.getArtist();
        	player.trackInfoAlbum = audiometadata.getAlbum();
        	player.trackInfoYear = audiometadata.getYear();
        } else
        {
        	player.trackInfoArtist = "";
        	player.trackInfoAlbum = "";
        	player.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever the metadata holds.
        player.trackInfoShoutcast = "";
        player.trackInfoDescription = item.getDescription();
        player.showingTrackInfo = true;
        player.pendingItem = null;
        player.showDialog( Audio72666.AUDIO_DIALOG_TRACK_INFO );
    }
}
