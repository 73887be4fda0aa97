/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string on the
 * activity.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
  final Audio449867 activity;

  UnableToGetTrackInfoRunnable(Audio449867 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
