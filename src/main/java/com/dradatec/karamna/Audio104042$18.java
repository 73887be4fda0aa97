package com.dradatec.karamna;

final class Audio104042$18
  implements Runnable
{
  final Audio104042 this$0;
  final AudioItem val$ai;

  Audio104042$18(Audio104042 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$ai = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio104042.access$4900(this.this$0);
    Audio104042.access$5100(this.this$0);
    // Only the title and description are kept; the other fields are emptied so no earlier track's
    // values show in dialog 2.
    this.this$0.trackInfoTitle = this.val$ai.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$ai.description;
    Audio104042.access$4700(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
