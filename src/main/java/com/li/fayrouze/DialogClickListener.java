/*
 * Clears showingTrackInfo on any button click; which button was pressed is not examined.
 */
package com.li.fayrouze;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {

	final Audio72649 activity;

	DialogClickListener(Audio72649 activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.showingTrackInfo = false;
	}

}
