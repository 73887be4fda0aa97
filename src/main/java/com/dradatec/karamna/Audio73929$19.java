/*
 * A Runnable that closes dialog 3 and shows a long toast saying track info is unavailable, leaving
 * all track info fields unchanged.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73929$19 implements Runnable {
    final Audio73929 outer;

    Audio73929$19(Audio73929 audio) {
        this.outer = audio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
