/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio100562$19 implements Runnable {

	final Audio100562        audio;

	Audio100562$19(Audio100562 activity) {
		this.audio = activity;
	}

	@Override
	public final void run() {
    	audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info,
    			       Toast.LENGTH_LONG).show();
	}
    
}
