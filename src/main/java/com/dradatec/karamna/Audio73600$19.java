/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73600$19 implements Runnable {
    final Audio73600 audio;

    Audio73600$19(Audio73600 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
