/*
 * On cancel, interrupts the activity's pending task, clears pendingItem and pendingTask and
 * removes dialog 3; with no pending task it does nothing.
 */
package com.li.fayrouze;

import android.content.DialogInterface;

final class CancelTaskListener implements DialogInterface.OnCancelListener {
	
	final Audio72649 activity;
	
	CancelTaskListener(Audio72649 activity) {
		this.activity = activity;
	}
	
	public void onCancel(DialogInterface dialog) {
		if (this.activity.pendingTask != null) {
			this.activity.pendingTask.cancel(true);
			this.activity.pendingItem = null;
			this.activity.pendingTask = null;
			this.activity.removeDialog(3);
		}
	}
	
}
