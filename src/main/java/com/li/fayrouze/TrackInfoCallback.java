package com.li.fayrouze;

/**
 * Fills the activity's track-info fields from fetched metadata, then shows dialog 2.
 */
final class TrackInfoCallback implements InfoListener {
   final Audio72647 activity;
   final AudioItem item;

   TrackInfoCallback(Audio72647 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(AudioMetadata metadata) {
      // Dialog 3 is dismissed and the info task cleared before dialog 2 appears.
      activity.removeDialog(3);
      activity.clearInfoTask(activity);
      activity.trackInfoTitle = this.item.getTitle();
      // Null metadata leaves artist, album and year empty, never null.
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
      activity.trackInfoPath = this.item.getPath();
      activity.refreshTrackInfo(activity);
      activity.trackInfoShown = true;
      activity.resetTrackInfoFields(activity);
      activity.showDialog(2);
   }
}
