package com.dradatec.karamna;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be read.
 * 
 */
final class Audio72239$19 implements Runnable {
	final Audio72239 audio;
	
	Audio72239$19(Audio72239 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Only closes dialog 3 and shows a toast; no track info fields change.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
