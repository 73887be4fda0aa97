/*
 * Runnable that dismisses dialog 3 and tells the user in a long toast that track info could not be
 * fetched.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio133939$19 implements Runnable {
	final Audio133939 audio;

	Audio133939$19(final Audio133939 audioActivity) {
		audio = audioActivity;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
