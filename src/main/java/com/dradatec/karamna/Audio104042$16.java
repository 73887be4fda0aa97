package com.dradatec.karamna;

final class Audio104042$16
  implements HtmlFetchTask.TrackLoadListener
{
  final Audio104042 this$0;
  final AudioItem val$ai;

  Audio104042$16(Audio104042 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$ai = item;
  }

  @Override
  public final void onLoadFailed(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the failing HTML in lastBadHtml.
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onTrackLoaded(TrackMetadata2 metadata)
  {
    Audio104042.access$3100(this.this$0, this.val$ai, metadata);
  }
}
