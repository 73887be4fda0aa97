/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string
 * instead of track info.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio74380$19 implements Runnable {
    final Audio74380 outer;
    Audio74380$19(Audio74380 activity) {
        outer = activity;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
