/*
 * Removes dialog 3 and tells the user in a long toast that the track info could not be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73934$19 implements Runnable {
    final Audio73934 activity;

    Audio73934$19(Audio73934 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
