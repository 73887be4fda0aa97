/*
 * Fills the activity's track-info fields from an item and its loaded metadata, then shows dialog 2
 * and logs the event.
 */
package com.dradatec.karamna;

final class Audio111297$17
  implements MetadataListener
{
  final Audio111297 activity;
  final AudioItem item;
  
  Audio111297$17(Audio111297 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    Audio111297.clearTrackInfo(this.activity);
    this.activity.trackTitle = this.item.title;
    // Null metadata leaves artist, album and year as empty strings rather than null.
    if (metadata != null)
    {
      this.activity.trackArtist = metadata.artist;
      this.activity.trackAlbum = metadata.album;
      this.activity.trackYear = metadata.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // Title and description always come from the item, never from the metadata, and shoutcast is
    // always blank here.
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    Audio111297.updateTrackInfoFields(this.activity);
    this.activity.showingTrackInfo = true;
    Audio111297.refreshTrackInfoState(this.activity);
    this.activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
