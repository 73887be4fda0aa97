package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73719$19 implements Runnable {
    final Audio73719 outer;
    Audio73719$19(Audio73719 outer){
        this.outer = outer;
    }
    @Override
    public final void run() {
        outer.removeDialog(3);     
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
   }
}
