package com.dradatec.karamna;

final class Audio73629$16
  implements HtmlFetchTask.TrackLoadListener
{
  final Audio73629 this$0;
  final AudioItem item;
  
  Audio73629$16(Audio73629 paramAudio73629, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio73629;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the HTML text in lastBadHtml; every other error code is ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.this$0.lastBadHtml = paramString;
    }
  }
  
  @Override
  public final void onTrackLoaded(TrackMetadata2 paramTrackMetadata2)
  {
    this.this$0.showTrackInfo(this.item, paramTrackMetadata2);
  }
}
