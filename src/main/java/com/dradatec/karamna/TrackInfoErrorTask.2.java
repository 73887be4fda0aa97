/*
 * Fills the owner's track info from the item alone, with artist, album, year and shoutcast empty,
 * then swaps dialog 3 for dialog 2; its analytics label differs from the metadata path.
 */
package com.dradatec.karamna;

/**
 * Opens the same dialog as MetadataShowListener without metadata.
 */
final class TrackInfoErrorTask implements Runnable {
  final Audio73940 owner;
  final AudioItem item;
  TrackInfoErrorTask(Audio73940 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio73940.resetTrackInfo(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio73940.prepareTrackInfo(owner);
    owner.showingTrackInfo = true;
    Audio73940.updateTrackInfoViews(owner);
    owner.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
