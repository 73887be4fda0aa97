/*
 * Receives track-info results for one AudioItem: loaded data goes with that item to
 * audio.showTrackInfo, while an error only stores the returned HTML, and only for codes -3 and -1.
 */
package com.dradatec.karamna;

final class Audio104044$16 implements TrackInfoLoader.TrackLoadListener {
    final Audio104044 audio;
    final AudioItem item;

    Audio104044$16(Audio104044 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackMetadata2 trackData){
        audio.showTrackInfo(item, trackData);
    }

    @Override
    public final void onError(final String html, final int error){
        // Keep the page content for these error codes
        if (error == -3
                || error == -1) {
            audio.lastBadTrackInfoHtml = html;
        }
    }
}
