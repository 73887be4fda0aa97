/*
 * Receives the result of loading track info for one AudioItem: on success it shows the info, and
 * for selected error codes it keeps the returned HTML on the Audio73717.
 */
package com.dradatec.karamna;

final class Audio73717$16 implements TrackInfoLoader.TrackLoadListener {
  final AudioItem item;
  final Audio73717 audio;
  
  Audio73717$16(Audio73717 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(TrackInfo trackInfo) {
    this.audio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only codes -3 and -1 store the HTML in lastBadHtml; every other error code is ignored.
    if ((errorCode != -3) && (errorCode != -1))
      return;
  
    this.audio.lastBadHtml = html;
  }
}
