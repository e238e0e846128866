/*
 * Clears the activity's showingTrackInfo flag when the attached dialog is cancelled.
 */
package com.li.fayrouze;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {

	final Audio72649 activity;

	DialogCancelListener(Audio72649 activity) {
		this.activity = activity;
	}

	public void onCancel(DialogInterface dialog) {
		this.activity.showingTrackInfo = false;
	}

}
