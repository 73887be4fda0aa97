/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73482$19 implements Runnable {

	final Audio73482 activity;
	
	Audio73482$19(Audio73482 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, com.dradatec.karamna.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
