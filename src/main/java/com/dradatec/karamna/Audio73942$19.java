package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73942$19
    implements Runnable
{

    final Audio73942 this$0;

    Audio73942$19(Audio73942 audio73942)
    {
        this$0 = audio73942;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first, so it does not stay on
        // screen behind the message.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
