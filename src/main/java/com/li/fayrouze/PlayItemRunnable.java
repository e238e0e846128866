package com.li.fayrouze;

final class PlayItemRunnable implements Runnable {

    final Audio72647 owner;
    final AudioItem item;
    final LoadResult callback;

    PlayItemRunnable(final Audio72647 owner, final AudioItem item,
            final LoadResult callback) {
        this.owner = owner;
        this.item = item;
        this.callback = callback;
    }

    @Override
    public final void run() {
        final Audio72647 self = owner;
        // Dialog 3 is removed before the item loads, and dialog 2 is shown afterwards.
        self.removeDialog(3);
        self.applyStreamMetadata(item, callback);
        // Set before showDialog(2), so the flag is already true while the dialog is being created.
        self.trackInfoShown = true;
        self.showDialog(2);
    }
}
