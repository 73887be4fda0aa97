package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73468$19 implements Runnable{

	final Audio73468 activity;

	Audio73468$19(Audio73468 activity) {
		this.activity = activity;
	}

	@Override
	public final void run(){
		// remove the "loading track info" progress dialog
		activity.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG. No Track Info dialog opens on this path.
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				1).show();
	}
}
