package com.dradatec.karamna;

final class Audio73717$17 implements MetadataCallback {
  final AudioItem val$item;
  final Audio73717 this$0;
  
  Audio73717$17(Audio73717 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.this$0.removeDialog(3);
    // Cleared first so nothing from a previous track remains. With no metadata, artist, album and
    // year show as empty strings. The Shoutcast field is always blank.
    this.this$0.clearTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    if (metadata != null) {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateTrackInfoViews();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareTrackInfoDialog();
    this.this$0.showDialog(2);
    // The last argument marks which source filled the dialog.
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
