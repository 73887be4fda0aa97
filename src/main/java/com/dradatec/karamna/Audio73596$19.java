/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73596$19 implements Runnable {
    final Audio73596 audio;

    Audio73596$19(Audio73596 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
