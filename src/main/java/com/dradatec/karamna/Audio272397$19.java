/*
 * A runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio272397$19 implements Runnable {
	final Audio272397 audio;

	Audio272397$19(final Audio272397 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
