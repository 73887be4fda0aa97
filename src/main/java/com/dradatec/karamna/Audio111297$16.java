/*
 * Passes one item's track-info load result back to the activity, which shows the loaded track
 * data.
 */
package com.dradatec.karamna;

final class Audio111297$16
  implements TrackInfoLoader.LoadListener
{
  final Audio111297 activity;
  final AudioItem item;
  
  Audio111297$16(Audio111297 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(TrackData trackData)
  {
    Audio111297.showTrackInfo(this.activity, this.item, trackData);
  }
  
  @Override
  public final void onErrorMessage(String message, int errorCode)
  {
    // Only codes -3 and -1 store their message on the activity; any other error code is ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.activity.errorMessage = message;
    }
  }
}
