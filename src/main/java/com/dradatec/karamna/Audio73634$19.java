/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73634$19 implements Runnable {
	Audio73634$19(Audio73634 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio73634 activity;
}
