package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73629$19
  implements Runnable
{
  final Audio73629 this$0;
  
  Audio73629$19(Audio73629 audio)
  {
    this.this$0 = audio;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Closes dialog 3 and shows a long toast instead.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
