package com.dradatec.karamna;

final class TrackInfoLoadListener
    implements TrackInfoLoader.LoadListener {
  final Podcast23899 podcast;
  final AudioItem item;

  TrackInfoLoadListener(Podcast23899 podcast, AudioItem item) {
    this.podcast = podcast;
    this.item = item;
  }

  @Override public final void onTrackInfoReady(TrackData trackData) {
    Podcast23899.access$2500(podcast, item, trackData);
  }

  @Override public final void onTrackInfoError(String audioPath, int errorCode) {
    // Only error codes -3 and -1 record the path in lastBadHtml; other codes are ignored.
    if (errorCode == -3 || errorCode == -1) {
      podcast.lastBadHtml = audioPath;
    }
  }
}
