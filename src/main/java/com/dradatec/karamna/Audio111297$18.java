/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * shoutcast, just as the metadata listener does when metadata is null.
 */
package com.dradatec.karamna;

final class Audio111297$18
  implements Runnable
{
  final Audio111297 activity;
  final AudioItem item;
  
  Audio111297$18(Audio111297 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Audio111297.clearTrackInfo(this.activity);
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    Audio111297.updateTrackInfoFields(this.activity);
    this.activity.showingTrackInfo = true;
    Audio111297.refreshTrackInfoState(this.activity);
    this.activity.showDialog(2);
    // The event label marks this as the error path, which keeps it apart from the metadata path in
    // analytics.
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
