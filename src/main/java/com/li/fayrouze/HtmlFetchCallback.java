package com.li.fayrouze;

/**
 * Receives a live stream's station info for Audio72654 and passes it on with the item that was
 * requested.
 */
final class HtmlFetchCallback implements LoadListener {

    final Audio72654 activity;
    final AudioItem audioItem;

    HtmlFetchCallback(Audio72654 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    public void onLoaded(LoadResult info) {
        this.activity.showTrackInfo(this.audioItem, info);
    }

    public void onError(String url, int errorCode) {
        // Only codes -3 and -1 record the URL, so it is not fetched again.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = url;
                break;
            default:
                break;
        }
    }

}
