/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73809$19 implements Runnable 
{
    final Audio73809 activity;

    Audio73809$19(Audio73809 audio)
    {
        activity = audio;
    }
    
    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
