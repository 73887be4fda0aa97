package com.dradatec.karamna;

final class TrackInfoLoadListener
    implements HtmlFetchTask.Listener {
  final Podcast23899 podcast;
  final AudioItem item;

  TrackInfoLoadListener(Podcast23899 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override public final void onMetadataLoaded(TrackMetadata2 trackData) {
    // No metadata means the page could not be had: its address is not fetched again.
    if (trackData == null) {
      podcast.lastBadHtml = item.uri;
    }
    podcast.showTrackInfo(item, trackData);
  }

  // Not called: HtmlFetchTask reports a failure as null metadata.
  public final void onTrackInfoError(String audioPath, int errorCode) {
    // Only error codes -3 and -1 record the path in lastBadHtml; other codes are ignored.
    if (errorCode == -3 || errorCode == -1) {
      podcast.lastBadHtml = audioPath;
    }
  }
}
