/*
 * Track-load listener that shows a loaded track's metadata for the stored item through
 * audio.showTrackInfo.
 */
package com.dradatec.karamna;

final class Audio73629$16
  implements HtmlFetchTask.TrackLoadListener
{
  final Audio73629 audio;
  final AudioItem item;
  
  Audio73629$16(Audio73629 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored, and a
    // later match overwrites it.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.audio.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onTrackLoaded(TrackMetadata2 metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }
}
