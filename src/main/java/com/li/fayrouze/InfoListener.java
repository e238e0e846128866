package com.li.fayrouze;

/**
 * Receives the tags of a bundled or file track, read by {@link MetadataLoader} or
 * {@link FileInfoTask}, on the UI thread.
 */
public interface InfoListener {

    void onMetadataLoaded(AudioMetadata metadata);
}
