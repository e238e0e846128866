/*
 * Relays the outcome of loading one item to Audio72649: a result goes to postTrackInfo, and some
 * errors record the URL.
 */
package com.li.fayrouze;

final class TrackLoadListener implements LoadListener {

    final Audio72649 activity;
    final AudioItem audioItem;

    TrackLoadListener(Audio72649 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    public void onLoaded(LoadResult info) {
        this.activity.postTrackInfo(this.audioItem, info);
    }

    public void onError(String url, int errorCode) {


        // Only codes -3 and -1 store the URL in lastBadHtml; every other code is ignored.
        switch (errorCode) {

            case -3:
                // fall through
            case -1:

                this.activity.lastBadHtml = url;

            //$FALL-THROUGH$
            default:
                break;

        }

    }

}
