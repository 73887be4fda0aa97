package com.dradatec.karamna;

final class Audio104042$17
  implements MetadataCallback
{
  final Audio104042 this$0;
  final AudioItem val$ai;

  Audio104042$17(Audio104042 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$ai = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    this.this$0.removeDialog(3);
    Audio104042.access$4900(this.this$0);
    this.this$0.trackInfoTitle = this.val$ai.title;
    // Without metadata the fields are set to empty strings, so no values from a previously shown
    // track remain.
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
    this.this$0.trackInfoDescription = this.val$ai.description;
    Audio104042.access$4700(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio104042.access$5100(this.this$0);
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
