package com.li.fayrouze;

/**
 * One entry of an AudioCacheMap: the status of a uri, the path of its file, the int slot set by
 * setItemSize, and whether its download completed, which is what makes the entry cached.
 */
public final class CacheItem {

    CacheState state = CacheState.NONE;
    String path = "";
    int size;
    boolean completed;

    /**
     * A fresh entry for a uri the cache does not hold.
     */
    static CacheItem empty() {
        return new CacheItem();
    }

    public CacheState getState() {
        return state;
    }

    /**
     * True once the download completed and until the file is deleted or found missing.
     */
    public boolean isCached() {
        return completed;
    }
}
