/*
 * Builds the track-info view from metadata: title and description come from the AudioItem, and
 * artist, album and year come from the TrackMetadata. It then removes dialog 3, shows dialog 2 and
 * logs an analytics event.
 */
package com.dradatec.karamna;

final class TrackInfoMetadataCallback implements MetadataCallback {
  final Audio449867 activity;
  final AudioItem item;

  TrackInfoMetadataCallback(Audio449867 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata) {
    this.activity.removeDialog(3);
    this.activity.resetTrackInfo();
    this.activity.trackInfoTitle = this.item.title;
    // A null metadata object blanks artist, album and year instead of failing; shoutcast is blank
    // in both cases.
    if (trackMetadata == null) {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    } else {
      this.activity.trackInfoArtist = trackMetadata.artist;
      this.activity.trackInfoAlbum = trackMetadata.album;
      this.activity.trackInfoYear = trackMetadata.year;
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.populateTrackInfo();
    this.activity.showingTrackInfo = true;
    this.activity.updateTrackInfoView();
    this.activity.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
