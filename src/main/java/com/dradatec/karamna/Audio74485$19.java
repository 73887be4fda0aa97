/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio74485$19 implements Runnable {
    private final Audio74485 audio;

    Audio74485$19(Audio74485 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
