package com.dradatec.karamna;

import android.widget.Toast;

/**
 * Informs user that a given track's info is unavailable
 */
final class TrackInfoUnavailableRunnable implements Runnable {
    final Audio73601 owner;
    TrackInfoUnavailableRunnable(final Audio73601 owner) {
    	this.owner = owner;
    }
    @Override
    public final void run() {
    	owner.removeDialog(3);
    	// Only shows a toast; showingTrackInfo is not set and dialog 2 is not opened.
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
