/*
 * Listener that, for one item, passes loaded track metadata back to Audio104042 through
 * access$3100 and keeps the HTML of some failures in lastBadHtml.
 */
package com.dradatec.karamna;

final class Audio104042$16
  implements HtmlFetchTask.TrackLoadListener
{
  final Audio104042 audio;
  final AudioItem item;

  Audio104042$16(Audio104042 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoadFailed(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the HTML; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastBadHtml = html;
  }

  @Override
  public final void onTrackLoaded(TrackMetadata2 metadata)
  {
    Audio104042.access$3100(this.audio, this.item, metadata);
  }
}
