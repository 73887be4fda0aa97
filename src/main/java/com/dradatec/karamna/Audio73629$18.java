/*
 * Runnable that opens track info with only the stored item's title and description, setting
 * artist, album, year and shoutcast to empty strings. It removes dialog 3, shows dialog 2 and logs
 * the event under an AssetFileDescriptor error label.
 */
package com.dradatec.karamna;

final class Audio73629$18
  implements Runnable
{
  final Audio73629 audio;
  final AudioItem item;
  
  Audio73629$18(Audio73629 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfoFields();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
