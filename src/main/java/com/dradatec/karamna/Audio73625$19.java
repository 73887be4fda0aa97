package com.dradatec.karamna;

import android.widget.Toast;

/**
 * Shown when the track info could not be retrieved
 */
final class Audio73625$19 implements Runnable {
        final Audio73625 owner;

        Audio73625$19(Audio73625 owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
        	// Remove the progress indicator
        	owner.removeDialog(3);
    		// Only a long toast is shown; the track info dialog does not open.
    		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
