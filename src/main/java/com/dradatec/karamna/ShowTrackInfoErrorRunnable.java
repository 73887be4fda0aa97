/*
 * Fills the activity's track-info fields from the AudioItem alone, with title and description set
 * and artist, album, year and shoutcast blank, then swaps dialog 3 for dialog 2 and logs an
 * analytics event tagged as the AssetFileDescriptor error path.
 */
package com.dradatec.karamna;

final class ShowTrackInfoErrorRunnable implements Runnable {
  final Audio449867 activity;
  final AudioItem item;

  ShowTrackInfoErrorRunnable(Audio449867 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.populateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.updateTrackInfoView();
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
