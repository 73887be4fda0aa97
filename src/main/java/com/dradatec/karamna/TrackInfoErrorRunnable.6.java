/*
 * Posted when track info cannot be fetched: it removes dialog 3 from the activity and shows a long
 * toast.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final AudioActivity owner;

    TrackInfoErrorRunnable(AudioActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
