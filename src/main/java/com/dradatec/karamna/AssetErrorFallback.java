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
   * access$4400 runs before the fields are set, not after.
   */
  @Override public final void run() {
    podcast.removeDialog(3);
    Podcast23899.access$4200(podcast);
    Podcast23899.access$4400(podcast);
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    Podcast23899.access$4000(podcast);
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
    Analytics.sendEvent("Podcast", "Show Track Info",
        "Error (AssetFileDescriptor)");
  }
}
