package com.dradatec.karamna;

final class Audio73629$17
  implements MetadataCallback
{
  final Audio73629 this$0;
  final AudioItem item;
  
  Audio73629$17(Audio73629 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.item.title;
    // Missing metadata blanks artist, album and year so values from a previous track never show.
    if (metadata != null)
    {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    // Fields are filled before the dialog is prepared and shown.
    this.this$0.refreshTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
