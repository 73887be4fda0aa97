package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73634$19 implements Runnable {
	Audio73634$19(Audio73634 paramAudio73634) {
		activity = paramAudio73634;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// The value 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio73634 activity;
}
