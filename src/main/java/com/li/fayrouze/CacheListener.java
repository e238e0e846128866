package com.li.fayrouze;

/**
 * Told by a CacheBackend each time the status of an entry changes.
 */
public interface CacheListener {

    void onStatusChanged(String fromUri, CacheState status);
}
