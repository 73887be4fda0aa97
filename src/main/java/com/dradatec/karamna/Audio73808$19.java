/*
 * Runnable that removes dialog 3 and shows a long toast saying track info is unavailable, without
 * opening any dialog.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73808$19
implements Runnable {
    final Audio73808 audio;
    
    Audio73808$19(Audio73808 activity) {
        super();
        this.audio = activity;
    }
    
    @Override
public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
