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
    // The duration 1 equals Toast.LENGTH_LONG, and no track info dialog follows.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
