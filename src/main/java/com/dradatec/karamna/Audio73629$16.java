package com.dradatec.karamna;

final class Audio73629$16
  implements HtmlFetchTask.TrackLoadListener
{
  final Audio73629 this$0;
  final AudioItem item;
  
  Audio73629$16(Audio73629 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only codes -3 and -1 keep the HTML text in lastBadHtml; every other error code is ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      this.this$0.lastBadHtml = html;
    }
  }
  
  @Override
  public final void onTrackLoaded(TrackMetadata2 metadata)
  {
    this.this$0.showTrackInfo(this.item, metadata);
  }
}
