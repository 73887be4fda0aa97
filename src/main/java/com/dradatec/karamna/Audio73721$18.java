/*
 * Shows the same track-info dialog as the metadata callback but without metadata, so only title
 * and description come from the item, and the analytics event is labelled as an error.
 */
package com.dradatec.karamna;

final class Audio73721$18
  implements Runnable
{
  Audio73721$18(final Audio73721 activity, final AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio73721.access$4900(this.outer);
    Audio73721.access$5100(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // Blank values overwrite any left from an earlier track.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio73721.access$4700(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

  private final AudioItem item;
  private final Audio73721 outer;
}
