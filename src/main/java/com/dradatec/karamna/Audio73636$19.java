/*
 * Closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73636$19 implements Runnable {

	final Audio73636 audio;

	Audio73636$19(Audio73636 activity) {
		audio = activity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
