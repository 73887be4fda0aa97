/*
 * Removes dialog 3 and shows a long Toast with the unable_to_get_track_info string.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio74378$19 implements Runnable {
    final Audio74378 outer;

    Audio74378$19(Audio74378 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
