/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string; no track-info
 * fields change.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio104044$19 implements Runnable {
    final Audio104044 audio;

    Audio104044$19(Audio104044 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
