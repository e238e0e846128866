package com.li.fayrouze;

/**
 * Announces the status changes of a map that the loader receiver put in place of the service's
 * cache, with the same STATUS_CHANGE broadcast as ServiceCacheListener.
 */
final class LoadedCacheListener implements CacheListener {

    private final AudioCacheService$AudioCacheLoaderReceiver receiver;

    LoadedCacheListener(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheState status) {
        receiver.service.broadcastStatusChange(fromUri, status);
    }
}
