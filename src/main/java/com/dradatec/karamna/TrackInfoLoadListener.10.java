/*
 * Track loader callback: a loaded track goes with its item to Audio73940.showTrackInfo, and an
 * error records the file as owner.lastErrorPage only when loadState is -3 or -1; other errors are
 * ignored.
 */
package com.dradatec.karamna;

final class TrackInfoLoadListener implements TrackLoader.TrackLoadListener {
  final Audio73940 owner;
  final AudioItem item;
  TrackInfoLoadListener(Audio73940 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(TrackMetadata2 info) {
    Audio73940.showTrackInfo(owner, item, info);
  }
  
  @Override
  public final void onLoadError(String file, int loadState) {
    if (loadState == -3 || loadState == -1) {
      owner.lastErrorPage = file;
    }
  }
}
