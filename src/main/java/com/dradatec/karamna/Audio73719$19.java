/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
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
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
