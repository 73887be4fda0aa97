package com.dradatec.karamna;

import android.widget.Toast;

final class Audio269199$19 implements Runnable {

	final /* synthetic */ Audio269199 this$0;

	Audio269199$19(final Audio269199 audio) {
		this.this$0 = audio;
	}

	@Override
	public void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
