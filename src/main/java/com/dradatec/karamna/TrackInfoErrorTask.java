/*
 * Runnable that closes the loading dialog and shows a long toast saying the track info could not
 * be retrieved.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio73806 activity;
	
	TrackInfoErrorTask(Audio73806 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is the loading dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
