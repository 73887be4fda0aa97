package com.dradatec.karamna;

import android.widget.Toast;

    final class Audio74393$19
        implements Runnable
    {

        final Audio74393 this$0;

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            // Duration 1 is Toast.LENGTH_LONG; no track info dialog opens here.
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }

        Audio74393$19(Audio74393 audio74393)
        {
            this$0 = audio74393;
        }
    }
