package com.li.fayrouze;

/**
 * The cache store: one entry per uri with a status, a file path, an int slot (the item size) and
 * a completed flag. setStatus and setPath create the entry of an unknown uri; the other setters
 * leave unknown uris alone. Getters answer an unknown uri with empty values.
 */
public interface CacheBackend {

    /**
     * The listener is told of every status change; null removes it.
     */
    void setListener(CacheListener listener);

    void setItemSize(String fromUri, int itemSize);

    /**
     * Sets the item's int slot and its status in one call.
     */
    void setItemState(String fromUri, int itemSize, CacheState state);

    boolean contains(String fromUri);

    /**
     * True when the uri's download completed.
     */
    boolean isCached(String fromUri);

    CacheItem getItem(String fromUri);

    CacheState getStatus(String fromUri);

    void setStatus(String fromUri, CacheState status);

    String getFilePath(String fromUri);

    String getTitle(String fromUri);

    /**
     * Path of the directory the downloads go to.
     */
    String getCacheDirPath();

    /**
     * A path in the cache directory, not yet taken, for the uri's file.
     */
    String createFilePath(String fromUri);

    void setPath(String fromUri, String path);

    void setCompleted(String fromUri, boolean completed);
}
