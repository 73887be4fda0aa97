/*
 * Callback that, when metadata for an item arrives, closes dialog 3, fills Audio104042's
 * track-info fields from the item and the metadata, sets showingTrackInfo, opens dialog 2 and logs
 * an analytics event.
 */
package com.dradatec.karamna;

final class Audio104042$17
  implements MetadataCallback
{
  final Audio104042 audio;
  final AudioItem item;

  Audio104042$17(Audio104042 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    Audio104042.access$4900(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with empty artist, album and year.
    if (metadata != null)
    {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The shoutcast field is always cleared here, whatever the metadata holds.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio104042.access$4700(this.audio);
    this.audio.showingTrackInfo = true;
    Audio104042.access$5100(this.audio);
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
