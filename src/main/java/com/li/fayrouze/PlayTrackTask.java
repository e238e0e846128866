/*
 * Runnable holding one item and its load result. On the run, it removes dialog 3, lets the
 * activity apply the metadata, sets the showing flag and then opens dialog 2.
 */
package com.li.fayrouze;

/**
 * Applies a load result and shows track info in dialog 2.
 */
final class PlayTrackTask implements Runnable {
   final Audio72648 activity;
   final LoadResult result;
   final AudioItem item;

   PlayTrackTask(Audio72648 activity, AudioItem item, LoadResult result) {
      this.activity = activity;
      this.item = item;
      this.result = result;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.applyTrackMetadata(this.item, this.result);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
