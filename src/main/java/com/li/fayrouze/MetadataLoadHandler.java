package com.li.fayrouze;

final class MetadataLoadHandler implements InfoListener {

    final Audio72649 player;
    final AudioItem track;

    MetadataLoadHandler(Audio72649 player, AudioItem track) {
        this.player = player;
        this.track = track;
    }

    /**
     * Fills track info from the item and the optional metadata. Null metadata leaves artist, album
     * and year empty.
     */
    public void onMetadataLoaded(AudioMetadata metadata) {

        this.player.removeDialog(3);

        Audio72649.clearTrackInfo(this.player);
        this.player.trackInfoTitle = this.track.getTitle();

        if (metadata != null) {
            this.player.trackInfoArtist = metadata.getArtist();
            this.player.trackInfoAlbum = metadata.getAlbum();
            this.player.trackInfoYear = metadata.getYear();
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }

        // The stream field is always blank for this source.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoPath = this.track.getPath();

        Audio72649.refreshTrackInfoViews(this.player);

        // The flag is raised before dialog 2 is shown, because the dialog's cancel and click
        // listeners clear it.
        this.player.showingTrackInfo = true;
        Audio72649.resetTrackInfoFields(this.player);
        this.player.showDialog(2);
    }
}
