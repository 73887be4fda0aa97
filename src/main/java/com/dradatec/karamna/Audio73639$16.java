/*
 * Receives the outcome of a track info load for one audio item. Loaded metadata goes to
 * showTrackInfo. For error types -3 and -1 the returned HTML is kept in lastBadHtml, and other
 * error types are ignored.
 */
package com.dradatec.karamna;

final class Audio73639$16 implements TrackInfoLoader.TrackLoadListener {
    final Audio73639 audio;
    final AudioItem item;

    Audio73639$16(Audio73639 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata2 metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorType) {
        if (errorType == -3 || errorType == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
