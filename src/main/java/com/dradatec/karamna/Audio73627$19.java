/*
 * Runnable that dismisses dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73627$19 implements Runnable {

    final Audio73627 outer;

    Audio73627$19 (final Audio73627 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, (R.string.unable_to_get_track_info), Toast.LENGTH_LONG).show();
    }

}
