/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio72237$19 implements Runnable {
    final Audio72237 audio;

    Audio72237$19(Audio72237 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
