/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio74383$19 implements Runnable {
    private final Audio74383 audio;

    Audio74383$19(Audio74383 audio) {
            this.audio = audio;
            }

    @Override
    public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
            .show();
    }
}
