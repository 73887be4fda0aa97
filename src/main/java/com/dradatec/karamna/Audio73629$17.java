/*
 * Metadata callback that fills the Audio73629 track info fields from the loaded metadata and the
 * stored item's title and description. It then removes dialog 3, shows dialog 2 and logs an
 * analytics event.
 */
package com.dradatec.karamna;

final class Audio73629$17
  implements MetadataCallback
{
  final Audio73629 audio;
  final AudioItem item;
  
  Audio73629$17(Audio73629 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // With null metadata, artist, album and year become empty strings, so the dialog still opens
    // showing just the title and description.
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
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoFields();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
