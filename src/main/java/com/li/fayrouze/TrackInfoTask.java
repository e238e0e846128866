/*
 * Runnable that opens the track-info dialog for one item without fetched metadata. It first
 * removes dialog 3 and clears the info task and pending item.
 */
package com.li.fayrouze;

/**
 * Shows dialog 2 with only title and description. Artist, album, year and shoutcast stay empty.
 */
final class TrackInfoTask implements Runnable {
   final Audio72647 activity;
   final AudioItem item;

   TrackInfoTask(Audio72647 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      activity.removeDialog(3);
      activity.infoTask = null;
      activity.pendingItem = null;
      activity.trackInfoTitle = this.item.getTitle();
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = this.item.getDescription();
      // The flag set here is cleared again by the dialog's cancel and confirm listeners.
      activity.trackInfoShown = true;
      activity.showDialog(2);
   }
}
