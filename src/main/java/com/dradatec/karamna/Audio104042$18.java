/*
 * Runnable that opens the track-info dialog 2 with only the item's title and description, clearing
 * the artist, album, year and shoutcast fields, and logs an analytics event with an error label.
 */
package com.dradatec.karamna;

final class Audio104042$18
  implements Runnable
{
  final Audio104042 audio;
  final AudioItem item;

  Audio104042$18(Audio104042 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio104042.access$4900(this.audio);
    // Unlike Audio104042$17, access$5100 runs here before the fields are filled, not after.
    Audio104042.access$5100(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio104042.access$4700(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
