/*
 * Passes a track-info load result back to Audio73937: a loaded result shows the captured item's
 * info, and error codes -3 and -1 store the returned HTML.
 */
package com.dradatec.karamna;

final class Audio73937$16 implements TrackInfoLoader.TrackLoadListener {
    final Audio73937 audio;
    final AudioItem item;

    Audio73937$16(final Audio73937 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackMetadata2 metadata) {
        this.audio.showTrackInfo(this.item, metadata);
    }
    
    @Override
    public final void onError(final String html, final int errorCode) {
        // Other error codes are ignored, leaving lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
