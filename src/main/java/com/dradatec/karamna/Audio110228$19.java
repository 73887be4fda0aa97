/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio110228$19 implements Runnable { 
	final Audio110228 activity;
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
	Audio110228$19(Audio110228 activity) { 
		this.activity = activity;
	}
}
