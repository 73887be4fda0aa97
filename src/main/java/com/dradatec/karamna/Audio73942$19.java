package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73942$19
    implements Runnable
{

    final Audio73942 activity;

    Audio73942$19(Audio73942 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first, so it does not stay on screen behind the message.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
