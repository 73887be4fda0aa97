/*
 * Runnable that removes dialog 3 and reports with a long toast that track info could not be
 * fetched.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class Audio111297$19
  implements Runnable
{
  final Audio111297 activity;
  
  Audio111297$19(Audio111297 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // No info dialog is shown here.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
