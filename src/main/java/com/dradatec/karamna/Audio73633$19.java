/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, with the owner
 * as the Context.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73633$19 implements Runnable {
    final Audio73633 owner;

    Audio73633$19(final Audio73633 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
