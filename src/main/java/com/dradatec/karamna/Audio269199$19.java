/*
 * Closes dialog 3 and shows a long toast saying track info can't be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio269199$19 implements Runnable {

	final Audio269199 audio;

	Audio269199$19(final Audio269199 audio) {
		this.audio = audio;
	}

	@Override
	public void run() {
		this.audio.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
