package com.li.fayrouze;

final class AltTrackLoadRunnable implements Runnable {

    final Audio72654 activity;
    final AudioItem audioItem;
    final TrackMetadata metadata;

    AltTrackLoadRunnable(Audio72654 activity, AudioItem audioItem, TrackMetadata metadata) {
        this.activity = activity;
        this.audioItem = audioItem;
        this.metadata = metadata;
    }

    /**
     * Swaps dialog 3 for dialog 2 once metadata arrives. The fields are filled and the views
     * refreshed before the dialog shows, and the title is then set from the item key.
     */
    public void run() {

        this.activity.removeDialog(3);

        Audio72654.applyTrackInfo(this.activity, this.audioItem, this.metadata);
        Audio72654.refreshTrackInfoViews(this.activity);

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);

        Audio72654.setTrackTitle(this.activity, this.audioItem.getKey());

    }
}
