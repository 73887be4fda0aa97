/*
 * Removes dialog 3, then shows the unable_to_get_track_info string as a long toast; no track-info
 * fields are changed.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio73721$19
  implements Runnable
{
  Audio73721$19(final Audio73721 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  private final Audio73721 outer;
}
