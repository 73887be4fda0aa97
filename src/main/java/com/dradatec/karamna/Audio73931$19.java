/*
 * Closes the buffering dialog and shows a long toast saying track info could not be fetched.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73931$19 implements Runnable {
    final Audio73931 audio;
    Audio73931$19(Audio73931 audio) {
        this.audio = audio;
    }
    @Override
    public final void run() {
        // Dialog 3: buffering
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
    }
}
