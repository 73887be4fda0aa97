/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73635$19 implements Runnable {
	
	final Audio73635 audio;
	
	Audio73635$19(final Audio73635 audio) {
		
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
