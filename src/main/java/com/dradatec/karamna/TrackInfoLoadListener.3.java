/*
 * Passes a loaded track, together with the stored item, to the activity's showTrackInfo. On a load
 * error it only stores the returned HTML in lastBadHtml, and only for codes -3 and -1; any other
 * code is ignored.
 */
package com.dradatec.karamna;

final class TrackInfoLoadListener implements TrackLoader.TrackLoadListener {
  final Audio449867 activity;
  final AudioItem item;

  TrackInfoLoadListener(Audio449867 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackLoaded(TrackData trackData) {
    this.activity.showTrackInfo(this.item, trackData);
  }

  @Override
  public final void onTrackLoadError(String html, int errorCode) {
    // Keep the returned text for these error codes
    if ((errorCode == -3) || (errorCode == -1))
    {
      this.activity.lastBadHtml = html;
    }
  }
}
