package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73598$19 implements Runnable {
    final /* synthetic */ Audio73598 this$0;

    Audio73598$19(Audio73598 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
