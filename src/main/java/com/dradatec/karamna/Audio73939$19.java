/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio_Runnable_2 implements Runnable {
    private final Audio73939 audio;

    Audio_Runnable_2(Audio73939 audio) {
        this.audio = audio;
    }

    @Override
    public final void run () {
        audio.removeDialog (3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
