/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; no track-info dialog
 * opens.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {

    final Audio73470 audio;

    TrackInfoFailureRunnable(Audio73470 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(
                audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }
}
