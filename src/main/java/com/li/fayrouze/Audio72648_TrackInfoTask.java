/*
 * Runnable that opens the track-info dialog for one item without fetched metadata. It first
 * removes dialog 3 and clears the info task and pending item.
 */
package com.li.fayrouze;

/**
 * Shows dialog 2 with only title and description. Artist, album, year and shoutcast stay empty.
 */
final class Audio72648_TrackInfoTask implements Runnable {

   final Audio72648 activity;
   final AudioItem item;

   Audio72648_TrackInfoTask(Audio72648 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.infoTask = null;
      activity.pendingInfoItem = null;
      activity.trackInfoTitle = this.item.getTitle();
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = this.item.getDescription();
      // The flag set here is cleared again by the dialog's cancel and confirm listeners.
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
