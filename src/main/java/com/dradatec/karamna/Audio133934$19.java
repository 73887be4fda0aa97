/*
 * Replaces dialog 3 with a long toast saying the track info could not be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio133934$19 implements Runnable {
    final Audio133934 outer;

    Audio133934$19(Audio133934 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
