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
		// No Track Info dialog opens on this path.
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
