package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73937$19 implements Runnable {
    final Audio73937 this$0;

    Audio73937$19(final Audio73937 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Shows only a toast; no track-info dialog opens on this path.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
