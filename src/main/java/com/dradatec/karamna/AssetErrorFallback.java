package com.dradatec.karamna;

final class AssetErrorFallback
    implements Runnable {
  final Podcast23899 podcast;
  final AudioItem item;

  AssetErrorFallback(Podcast23899 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  /**
   * Opens the same dialog as MetadataLoadListener but with every metadata field blank. Here
   * gettingTrackItem is cleared before the fields are set, not after.
   */
  @Override public final void run() {
    podcast.removeDialog(3);
    podcast.trackInfoTask = null;
    podcast.gettingTrackItem = null;
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.trackInfoScrollY = 0;
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
    Analytics.logEvent("Podcast", "Show Track Info",
        "Error (AssetFileDescriptor)");
  }
}
