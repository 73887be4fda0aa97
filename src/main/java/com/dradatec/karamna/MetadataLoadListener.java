package com.dradatec.karamna;

final class MetadataLoadListener
    implements TrackInfoTask.Listener {
  final Podcast23899 podcast;
  final AudioItem item;

  MetadataLoadListener(Podcast23899 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override public final void onTrackInfoLoaded(String title, String album, String artist, String year) {
    podcast.removeDialog(3);
    podcast.trackInfoTask = null;
    podcast.trackInfoTitle = item.title;
    // A result with no tags still opens the dialog, with artist, album and year left blank. Title and
    // description always come from the item.
    if (artist == null && album == null && year == null) {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    } else {
      podcast.trackInfoArtist = artist;
      podcast.trackInfoAlbum = album;
      podcast.trackInfoYear = year;
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.gettingTrackItem = null;
    podcast.showDialog(2);
    Analytics.logEvent("Podcast", "Show Track Info",
        "MediaMetadata");
  }
}
