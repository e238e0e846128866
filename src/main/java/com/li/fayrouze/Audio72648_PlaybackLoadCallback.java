/*
 * Load callback tied to one audio item. A successful load hands the item and its result to the
 * activity to post track info. Error codes -3 and -1 record the failing source text, and other
 * codes are ignored.
 */
package com.li.fayrouze;

final class Audio72648_PlaybackLoadCallback implements LoadListener {
   final Audio72648 activity;
   final AudioItem item;

   Audio72648_PlaybackLoadCallback(Audio72648 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onLoaded(LoadResult result) {
      activity.postTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String source, int errorCode) {
      switch(errorCode) {
      case -3:
      case -1:
         activity.lastBadHtml = source;
      default:
      }
   }
}
