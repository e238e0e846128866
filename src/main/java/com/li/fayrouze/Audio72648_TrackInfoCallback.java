/*
 * Info callback for one item. When metadata arrives, it removes dialog 3, drops the task
 * reference, fills the activity's track-info fields and opens dialog 2.
 */
package com.li.fayrouze;

final class Audio72648_TrackInfoCallback implements InfoListener {

   final Audio72648 activity;
   final AudioItem item;

   Audio72648_TrackInfoCallback(Audio72648 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(AudioMetadata metadata) {
      activity.removeDialog(3);
      activity.infoTask = null;
      activity.trackInfoTitle = this.item.getTitle();
      // A null result still opens the dialog, with artist, album and year as empty strings. The
      // title and description always come from the item.
      if (metadata != null) {
         activity.trackInfoArtist = metadata.getArtist();
         activity.trackInfoAlbum = metadata.getAlbum();
         activity.trackInfoYear = metadata.getYear();
      } else {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }

      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = this.item.getDescription();
      activity.showingTrackInfo = true;
      activity.pendingInfoItem = null;
      activity.showDialog(2);
   }
}
