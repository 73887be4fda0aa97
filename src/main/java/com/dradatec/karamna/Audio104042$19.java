package com.dradatec.karamna;

import android.widget.Toast;

final class Audio104042$19
  implements Runnable
{
  final Audio104042 this$0;

  Audio104042$19(Audio104042 audio)
  {
    this.this$0 = audio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
