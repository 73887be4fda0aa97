/*
 * Removes dialog 3 on outer and shows a long toast saying the track info could not be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
    final Audio74390 outer;

    TrackInfoUnavailableRunnable(Audio74390 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
