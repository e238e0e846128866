/*
 * Receives loaded metadata for one track, copies it into the activity's track-info fields together
 * with the track's own title and description, and swaps dialog 3 for dialog 2.
 */
package com.li.fayrouze;

final class MetadataLoadHandler implements InfoListener {

    final Audio72649 player;
    final AudioItem track;

    MetadataLoadHandler(Audio72649 player, AudioItem track) {
        this.player = player;
        this.track = track;
    }

    public void onMetadataLoaded(AudioMetadata metadata) {

        this.player.removeDialog(3);

        this.player.pendingTask = null;
        this.player.trackInfoTitle = this.track.getTitle();

        // A null result blanks artist, album and year; trackInfoShoutcast is blanked in both
        // cases.
        if (metadata != null) {
            this.player.trackInfoArtist = metadata.getArtist();
            this.player.trackInfoAlbum = metadata.getAlbum();
            this.player.trackInfoYear = metadata.getYear();
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }

        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.track.getDescription();

        // All fields are set before showDialog(2) is called.
        this.player.showingTrackInfo = true;
        this.player.pendingItem = null;
        this.player.showDialog(2);
    }
}
