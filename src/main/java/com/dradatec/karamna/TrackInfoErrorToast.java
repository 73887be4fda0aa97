/*
 * Run on the podcast screen, removes dialog 3 and shows a long toast saying track info could not
 * be obtained.
 */
package com.dradatec.karamna;

import android.widget.Toast;

final class TrackInfoErrorToast
    implements Runnable {
  final Podcast23899 podcast;

  TrackInfoErrorToast(Podcast23899 podcast) {
    this.podcast = podcast;
  }

  @Override public final void run() {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
