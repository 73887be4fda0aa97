package com.dradatec.karamna;

import android.widget.Toast;

final class Audio133934$19 implements Runnable {
    final Audio133934 outer;

    Audio133934$19(Audio133934 audio133934) {
        outer = audio133934;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
