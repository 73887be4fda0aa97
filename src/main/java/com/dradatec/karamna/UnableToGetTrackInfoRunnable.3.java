/*
 * Closes dialog 3 and tells the user with a long toast that no track info could be had.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable
  implements Runnable
{
  final Audio72236 owner;

  UnableToGetTrackInfoRunnable(Audio72236 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // No track info dialog follows.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
