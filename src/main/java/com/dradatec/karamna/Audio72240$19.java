/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio72240$19 implements Runnable {
	final Audio72240 audio;

	Audio72240$19(Audio72240 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
