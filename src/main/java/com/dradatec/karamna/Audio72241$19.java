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
        // Dialog 3 is closed and a message shown. No track fields are changed.
        owner.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
