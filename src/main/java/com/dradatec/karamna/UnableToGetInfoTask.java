/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable {
	final Audio73940 owner;
	UnableToGetInfoTask(Audio73940 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
