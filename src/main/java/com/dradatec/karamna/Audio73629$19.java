/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73629$19
  implements Runnable
{
  final Audio73629 audio;
  
  Audio73629$19(Audio73629 audio)
  {
    this.audio = audio;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
