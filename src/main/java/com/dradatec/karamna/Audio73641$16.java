/*
 * Track-load listener for one item: a loaded result is shown through showTrackInfo, and for error
 * codes -3 and -1 the returned html is kept in lastBadHtml, while other codes are ignored.
 */
package com.dradatec.karamna;

final class Audio73641$16 implements HtmlFetchTask.TrackLoadListener {
    Audio73641$16(Audio73641 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata2 metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onLoadError(String html, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            this.audio.lastBadHtml = html;
        }
    }
    
    private final Audio73641 audio;
    private final AudioItem item;
}
