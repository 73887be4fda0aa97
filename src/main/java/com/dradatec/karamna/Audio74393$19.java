/*
 * Closes dialog 3 and reports the failure with a long toast that uses the unable_to_get_track_info
 * string.
 */
package com.dradatec.karamna;

import android.widget.Toast;

    final class Audio74393$19
        implements Runnable
    {

        final Audio74393 activity;

        @Override
        public final void run()
        {
            activity.removeDialog(3);
            // No track info dialog opens here.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        Audio74393$19(Audio74393 activity)
        {
            this.activity = activity;
        }
    }
