/*
 * Passes the result of a track-info load for one AudioItem back to the owning Audio72237 screen: a
 * success shows the track info, and an error may record the returned HTML.
 */
package com.dradatec.karamna;

final class Audio72237$16 implements TrackInfoLoader.LoadListener {
    final Audio72237 audio;
    final AudioItem item;

    Audio72237$16(Audio72237 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackResult(final TrackData trackData) {
        this.audio.showTrackInfo(this.item, trackData);
    }

    @Override
    public final void onTrackError(String trackHtml, int errorCode) {
        // Only error codes -3 and -1 store the HTML in lastBadHtml; other codes have no effect.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = trackHtml;
        }
    }
}
