/*
 * Replaces dialog 3 with dialog 2, filled from the item alone, after clearing the activity's
 * pending task and item.
 */
package com.li.fayrouze;

final class ShowTrackRunnable implements Runnable {

    final Audio72649 activity;
    final AudioItem audioItem;

    ShowTrackRunnable(Audio72649 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Artist, album, year and stream
     * fields stay blank.
     */
    public void run() {

        this.activity.removeDialog(3);

        // Both pending references are cleared, so a later cancel handled by CancelTaskListener
        // finds no task to cancel.
        this.activity.pendingTask = null;

        this.activity.pendingItem = null;

        this.activity.trackInfoTitle = this.audioItem.getTitle();
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.getDescription();

        // showingTrackInfo is set just before showDialog(2), after every field is filled.
        this.activity.showingTrackInfo = true;

        this.activity.showDialog(2);

    }

}
