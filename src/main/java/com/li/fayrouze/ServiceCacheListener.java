package com.li.fayrouze;

/**
 * Announces the status changes of the service's own cache map with a STATUS_CHANGE broadcast.
 */
final class ServiceCacheListener implements CacheListener {

    private final AudioCacheService service;

    ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheState status) {
        service.broadcastStatusChange(fromUri, status);
    }
}
