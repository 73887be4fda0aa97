package com.dradatec.karamna;

final class MetadataLoadListener
    implements MetadataCallback {
  final Podcast23899 podcast;
  final AudioItem item;

  MetadataLoadListener(Podcast23899 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override public final void onMetadataLoaded(TrackMetadata trackMetadata) {
    podcast.removeDialog(3);
    Podcast23899.access$4200(podcast);
    podcast.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year left blank. Title and
    // description always come from the item.
    if (trackMetadata == null) {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    } else {
      podcast.trackInfoArtist = trackMetadata.artist;
      podcast.trackInfoAlbum = trackMetadata.album;
      podcast.trackInfoYear = trackMetadata.year;
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    Podcast23899.access$4000(podcast);
    podcast.showingTrackInfo = true;
    Podcast23899.access$4400(podcast);
    podcast.showDialog(2);
    Analytics.sendEvent("Podcast", "Show Track Info",
        "MediaMetadata");
  }
}
