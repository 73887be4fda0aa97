/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73935$19 implements Runnable {
    final Audio73935 audio;
    
    Audio73935$19(Audio73935 activity) {
        audio = activity;
    }
    
    @Override
    public final void  run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
