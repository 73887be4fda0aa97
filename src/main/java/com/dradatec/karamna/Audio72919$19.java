/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, without
 * opening a track info dialog.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio72919$19 implements Runnable {

    final Audio72919 audio;

    Audio72919$19(Audio72919 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
