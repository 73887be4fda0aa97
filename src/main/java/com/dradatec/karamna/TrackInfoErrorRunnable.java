/*
 * Closes dialog 3 on the owner and shows a long toast saying the track info could not be fetched.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio133923 owner;

    TrackInfoErrorRunnable(Audio133923 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
