/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the owner.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio74483$19
        implements Runnable {
    final Audio74483 owner;

    Audio74483$19(Audio74483 activity) {
        owner = activity;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
