/*
 * Runnable that removes dialog 3 from Audio604257 and shows a long toast saying track info could
 * not be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio604257$19
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio604257 activity;

    Audio604257$19(Audio604257 audioActivity)
    {
        activity = audioActivity;
    }
}
