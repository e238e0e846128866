package com.li.fayrouze;

/**
 * The running track-info fetch a screen holds so that it can cancel it: a {@link MetadataLoader},
 * {@link FileInfoTask} or {@link HtmlFetchTask}. AsyncTask's own cancel implements it.
 */
public interface InfoTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
