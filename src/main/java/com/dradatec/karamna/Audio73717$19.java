package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73717$19 implements Runnable {
  final Audio73717 this$0;
  
  Audio73717$19(Audio73717 audio) {
    this.this$0 = audio;
  }
  
  @Override
  public final void run() {
    // Closes dialog 3 before reporting the failure in a long toast.
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
