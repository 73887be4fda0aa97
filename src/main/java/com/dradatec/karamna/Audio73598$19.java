/*
 * Task that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73598$19 implements Runnable {
    final Audio73598 audio;

    Audio73598$19(Audio73598 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
