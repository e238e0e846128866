package com.li.fayrouze;

/**
 * Posted by Audio72654 when a bundled track's file cannot be opened: shows dialog 2 with only the
 * item's title and description. Artist, album, year and stream fields stay blank.
 */
final class Audio72654_TrackInfoErrorRunnable implements Runnable {

    final Audio72654 activity;
    final AudioItem audioItem;

    Audio72654_TrackInfoErrorRunnable(Audio72654 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    public void run() {

        this.activity.removeDialog(3);

        this.activity.metadataTask = null;
        this.activity.pendingItem = null;

        this.activity.trackInfoTitle = this.audioItem.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.getDescription();

        this.activity.showingTrackInfo = true;

        this.activity.showDialog(2);

    }

}
