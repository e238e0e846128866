package com.li.fayrouze;

/**
 * Result of the FileDeleteTask that deleteItem starts. A deleted file leaves the entry as
 * deleteItem leaves one whose file is already gone (not completed, READY) and is announced with
 * DELETED; a file that could not be deleted is announced with ERROR.
 */
final class DeleteCallback {

    private final AudioCacheService service;
    private final String fromUri;
    private final String toPath;

    DeleteCallback(AudioCacheService service, String fromUri, String toPath) {
        this.service = service;
        this.fromUri = fromUri;
        this.toPath = toPath;
    }

    void onDeleteFinished(boolean deleted) {
        if (deleted) {
            service.setCompleted(fromUri, false);
            service.setStatus(fromUri, CacheState.READY);
            service.broadcastDeleted(fromUri, toPath);
        } else {
            service.broadcastErrorMessage(fromUri, "Unable to delete " + toPath);
        }
    }
}
