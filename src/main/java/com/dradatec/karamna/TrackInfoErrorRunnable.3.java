/*
 * Fills the activity's track info fields from the stored item alone, with every metadata field
 * left blank, then opens dialog 2 and logs the event.
 */
package com.dradatec.karamna;

// Shows the track info dialog without metadata when the metadata could not be read.
final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio72236 owner;
  final AudioItem item;

  TrackInfoErrorRunnable(Audio72236 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio72236.access$4900(this.owner);
    Audio72236.access$5100(this.owner);
    // Only the title and description come from the item; artist, album, year and the shoutcast
    // field are set empty so no earlier track's values show.
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio72236.access$4700(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
