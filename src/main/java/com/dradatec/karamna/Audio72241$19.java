/*
 * Removes dialog 3 and shows a long toast saying that the track info could not be got.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio72241$19
    implements Runnable
{

    Audio72241$19(Audio72241 audio)
    {
        owner = audio;
    }
    final Audio72241 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The owner serves as the Context for the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
