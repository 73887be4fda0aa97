/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string on
 * the Audio104042 context.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio104042$19
  implements Runnable
{
  final Audio104042 audio;

  Audio104042$19(Audio104042 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
