/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string instead of the
 * track info.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73632$19 implements Runnable {
    final Audio73632 audio;

    Audio73632$19(Audio73632 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
