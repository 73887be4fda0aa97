package com.dradatec.karamna;

import android.widget.Toast;

/**
 * Closes the track info progress dialog and tells the user that
 * the track info could not be obtained.
 *
 */
final class Audio72242$19 implements Runnable {
    final Audio72242 owner;

    Audio72242$19(Audio72242 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed without showing dialog 2; the user only gets a toast.
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
