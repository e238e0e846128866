/*
 * Runnable that, on its owner, removes dialog 3, applies the loaded metadata to the item, sets
 * trackInfoShown and then shows dialog 2, in that order.
 */
package com.li.fayrouze;

final class PlayItemRunnable implements Runnable {

    final Audio72647 owner;
    final AudioItem item;
    final LoadResult metadata;

    PlayItemRunnable(final Audio72647 owner, final AudioItem item,
            final LoadResult metadata) {
        this.owner = owner;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.applyStreamMetadata(item, metadata);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
