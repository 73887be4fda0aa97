package com.dradatec.karamna;

final class Audio73629$18
  implements Runnable
{
  final Audio73629 this$0;
  final AudioItem item;
  
  Audio73629$18(Audio73629 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // Used when metadata cannot be read: only the item's own title and description are shown.
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    this.this$0.prepareTrackInfoDialog();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.refreshTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    // This label keeps this path apart from the MediaMetadata one.
    Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
