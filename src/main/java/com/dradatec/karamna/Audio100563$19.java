/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio100563$19 implements Runnable {

	final Audio100563        audio;

	Audio100563$19(Audio100563 activity) {
		this.audio = activity;
	}

	@Override
	public final void run() {
    	audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info,
    			       Toast.LENGTH_LONG).show();
	}
    
}
