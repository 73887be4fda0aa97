/*
 * Removes dialog 3 and shows a long toast saying track info could not be retrieved, with the
 * Audio73937 instance as context.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73937$19 implements Runnable {
    final Audio73937 audio;

    Audio73937$19(final Audio73937 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
