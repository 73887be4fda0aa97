/*
 * Removes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73595$19 implements Runnable
{
    final Audio73595 audio;
    
    Audio73595$19(final Audio73595 audio) {
        this.audio = audio;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
