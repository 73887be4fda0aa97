/*
 * Runnable that removes dialog 3 and shows a long toast saying track information could not be
 * retrieved.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class ShowTrackInfoToastRunnable implements Runnable {
    final Audio73638 activity;

    ShowTrackInfoToastRunnable(Audio73638 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
