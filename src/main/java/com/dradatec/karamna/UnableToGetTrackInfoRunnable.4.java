/*
 * Runs when track info cannot be obtained: it removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements 
		Runnable {
	final Audio73932 audio;
	UnableToGetTrackInfoRunnable(Audio73932 audioArg) { 
		super();
		audio = audioArg;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(
				audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
				.show();
	}
}
