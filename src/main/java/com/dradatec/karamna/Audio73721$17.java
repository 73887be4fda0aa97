/*
 * Receives a track's retrieved metadata, fills the outer activity's track-info fields from it and
 * from the audio item, then shows dialog 2 and sends an analytics event.
 */
package com.dradatec.karamna;

final class Audio73721$17
  implements MetadataCallback
{
  Audio73721$17(final Audio73721 activity, final AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onMetadataRetrieved(final TrackMetadata meta)
  {
    this.outer.removeDialog(3);
    Audio73721.access$4900(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings so
    // values from an earlier track are not left behind.
    if (meta != null)
    {
      this.outer.trackInfoArtist = meta.artist;
      this.outer.trackInfoAlbum = meta.album;
      this.outer.trackInfoYear = meta.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio73721.access$4700(this.outer);
    this.outer.showingTrackInfo = true;
    Audio73721.access$5100(this.outer);
    this.outer.showDialog(2);
    Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
  }

  private final AudioItem item;
  private final Audio73721 outer;
}
