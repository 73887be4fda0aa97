/*
 * Receives the metadata read for one item, copies it into the activity's track info fields and
 * opens dialog 2, logging the event.
 */
package com.dradatec.karamna;

// Shows the track info dialog once the metadata of an item has been read.
final class TrackInfoMetadataCallback
  implements MetadataCallback
{
  final Audio72236 owner;
  final AudioItem item;

  TrackInfoMetadataCallback(Audio72236 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.owner.removeDialog(3);
    Audio72236.access$4900(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null metadata still opens the dialog, with artist, album and year set to empty strings
    // rather than kept from an earlier track.
    if (metadata != null)
    {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
      // This callback never fills the shoutcast field, so it is cleared in both branches.
      this.owner.trackInfoShoutcast = "";
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
    }
    this.owner.trackInfoDescription = this.item.description;
    Audio72236.access$4700(this.owner);
    this.owner.showingTrackInfo = true;
    Audio72236.access$5100(this.owner);
    this.owner.showDialog(2);
    Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
