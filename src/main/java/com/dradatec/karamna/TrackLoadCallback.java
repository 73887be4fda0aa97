/*
 * Routes HtmlFetchTask results to Audio73470: loaded metadata goes to showTrackInfo with the
 * stored item, and error codes -3 and -1 keep the HTML in lastBadHtml; other codes are ignored.
 */
package com.dradatec.karamna;

final class TrackLoadCallback implements HtmlFetchTask.TrackLoadListener {

    final AudioItem item;
    final Audio73470 audio;

    TrackLoadCallback(Audio73470 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata2 metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public void onTrackLoadError(String html, int errorCode) {
        if (errorCode == -3 ||
                errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
