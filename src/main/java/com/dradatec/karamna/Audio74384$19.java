/*
 * Runnable that closes dialog 3 on Audio74384 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio74384$19 implements Runnable {

    final Audio74384 audio;


    Audio74384$19(Audio74384 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
