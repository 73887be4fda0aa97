/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with all
 * other fields empty, and logs an analytics event labelled as an AssetFileDescriptor error.
 */
package com.dradatec.karamna;

final class Audio73717$18 implements Runnable {
  final AudioItem item;
  final Audio73717 audio;
  
  Audio73717$18(Audio73717 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Same order as the metadata path: update the views, set the flag, then prepare and show the
    // dialog.
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
