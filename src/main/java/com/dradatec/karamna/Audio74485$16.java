/*
 * Load listener for one audio item: on success it passes the track data to
 * Audio74485.showTrackInfo, and on error it keeps the returned HTML only for statuses -3 and -1.
 */
package com.dradatec.karamna;

final class Audio74485$16 implements TrackInfoLoader.LoadListener {
    private final Audio74485 audio;
    private final AudioItem item;

    Audio74485$16(Audio74485 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackData data) {
        Audio74485.showTrackInfo(this.audio, this.item, data);
    }

    @Override
    public final void onError(String html, int status) {
        if (status == -3 || status == -1) {
            this.audio.lastBadInfoHtml = html;
        }
    }
}
