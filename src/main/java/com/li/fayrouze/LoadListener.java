package com.li.fayrouze;

/**
 * Receives a live stream's station figures from {@link HtmlFetchTask}, on the task's background
 * thread.
 */
public interface LoadListener {

    void onLoaded(LoadResult result);

    /** {@code code} is -1 when the status page could not be fetched, -3 when it could not be read. */
    void onError(String uri, int code);
}
