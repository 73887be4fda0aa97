package com.dradatec.karamna;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the track info.
 */
final class Audio100562$19 implements Runnable {

	final Audio100562        this$0;

	Audio100562$19(Audio100562 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
    	this$0.removeDialog(3);
    	Toast.makeText(this$0, R.string.unable_to_get_track_info,
    			       Toast.LENGTH_LONG).show();
	}
    
}
