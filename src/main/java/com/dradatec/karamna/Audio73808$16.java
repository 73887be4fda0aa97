/*
 * Listener for a track fetch about one audio item: track info is passed to
 * Audio73808.showTrackInfo, and an error with status -3 or -1 stores the returned HTML in the
 * activity's lastBadHtml, while other codes leave it unchanged.
 */
package com.dradatec.karamna;

final class Audio73808$16
implements HtmlFetchTask.TrackLoadListener {
    final Audio73808 audio;
    final AudioItem item;
    
    Audio73808$16(Audio73808 activity, AudioItem audioItem) {
        super();
        this.audio = activity;
        this.item = audioItem;
    }
    
    @Override
public final void onTrackInfo(TrackMetadata2 metadata) {
        Audio73808.showTrackInfo(this.audio, this.item, metadata);
    }
    
    @Override
public final void onError(String html, int statusCode) {
        if ((statusCode == -3) || (statusCode == -1)) {
            this.audio.lastBadHtml = html;
        }
    }
}
