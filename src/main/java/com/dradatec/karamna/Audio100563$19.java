package com.dradatec.karamna;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the track info.
 */
final class Audio100563$19 implements Runnable {

	final Audio100563        this$0;

	Audio100563$19(Audio100563 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
    	this$0.removeDialog(3);
    	Toast.makeText(this$0, R.string.unable_to_get_track_info,
    			       Toast.LENGTH_LONG).show();
	}
    
}
