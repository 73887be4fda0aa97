/*
 * When run, closes the loading dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	
	final Audio73640 audio;
	
	UnableToGetInfoRunnable(Audio73640 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// 3: loading track info dialog
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
