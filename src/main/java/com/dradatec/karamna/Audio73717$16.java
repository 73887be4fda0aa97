package com.dradatec.karamna;

final class Audio73717$16 implements TrackInfoLoader.TrackLoadListener {
  final AudioItem val$item;
  final Audio73717 this$0;
  
  Audio73717$16(Audio73717 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo trackInfo) {
    this.this$0.showTrackInfo(this.val$item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the html in lastBadHtml. Any other code is ignored.
    if ((errorCode != -3) && (errorCode != -1))
      return;
  
    this.this$0.lastBadHtml = html;
  }
}
