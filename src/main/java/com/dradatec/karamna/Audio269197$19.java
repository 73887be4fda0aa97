/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be loaded.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio269197$19 implements Runnable {
    
    Audio269197$19(Audio269197 activity) { this.activity = activity; }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio269197 activity;
}
