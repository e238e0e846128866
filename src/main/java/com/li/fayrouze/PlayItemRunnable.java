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
        Audio72647.access$3200(self, item, callback);
        Audio72647.access$4600(self);
        // Set before showDialog(2), so the flag is already true while the dialog is being created.
        self.trackInfoShown = true;
        self.showDialog(2);
        Audio72647.access$4100(self, item.getTitle());
    }
}
