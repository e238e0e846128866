package com.li.fayrouze;

final class Audio72654_TrackLoadRunnable implements Runnable {

    final Audio72654 activity;
    final AudioItem audioItem;
    final LoadResult metadata;

    Audio72654_TrackLoadRunnable(Audio72654 activity, AudioItem audioItem, LoadResult metadata) {
        this.activity = activity;
        this.audioItem = audioItem;
        this.metadata = metadata;
    }

    /**
     * Swaps dialog 3 for dialog 2 once metadata arrives. The fields are filled before the dialog
     * shows.
     */
    public void run() {

        this.activity.removeDialog(3);

        this.activity.fillTrackInfo(this.audioItem, this.metadata);

        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);

    }
}
