/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73639$19 implements Runnable {
    final Audio73639 audio;

    Audio73639$19(Audio73639 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
