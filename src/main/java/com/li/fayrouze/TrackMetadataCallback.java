package com.li.fayrouze;

/**
 * Fills Audio72654's track info from a bundled or file track's tags, then swaps dialog 3 for
 * dialog 2. Null metadata leaves artist, album and year empty.
 */
final class TrackMetadataCallback implements InfoListener {

    final Audio72654 activity;
    final AudioItem track;

    TrackMetadataCallback(Audio72654 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    public void onMetadataLoaded(AudioMetadata metadata) {

        this.activity.removeDialog(3);

        this.activity.metadataTask = null;
        this.activity.trackInfoTitle = this.track.getTitle();

        if (metadata != null) {
            this.activity.trackInfoArtist = metadata.getArtist();
            this.activity.trackInfoAlbum = metadata.getAlbum();
            this.activity.trackInfoYear = metadata.getYear();
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The stream field is always blank for this source.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.track.getDescription();

        // The flag is raised before dialog 2 is shown, because the dialog's cancel and click
        // listeners clear it.
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
    }
}
