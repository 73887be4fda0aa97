/*
 * Fills the Audio73717 track-info fields for one AudioItem from media metadata and shows the
 * track-info dialog. Title and description always come from the item; artist, album and year come
 * from the metadata, or are set to empty when it is null.
 */
package com.dradatec.karamna;

final class Audio73717$17 implements MetadataCallback {
  final AudioItem item;
  final Audio73717 audio;
  
  Audio73717$17(Audio73717 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata) {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (metadata != null) {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Views are updated and showingTrackInfo set before the dialog is prepared and shown, so the
    // dialog shows the new values.
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
