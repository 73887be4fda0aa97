package com.dradatec.karamna;

import android.widget.Toast;

final class ShowTrackInfoToastRunnable implements Runnable {
    final Audio73638 activity;

    ShowTrackInfoToastRunnable(Audio73638 audio738) {
        this.activity = audio738;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is removed first. 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
