/*
 * Callback that shows the track-info dialog on an Audio73598 for one item when track data arrives,
 * and keeps the returned HTML on two error codes.
 */
package com.dradatec.karamna;

final class Audio73598$16 implements TrackInfoLoader.LoadListener {
    final Audio73598 audio;
    final AudioItem item;

    Audio73598$16(Audio73598 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackData trackData) {
        this.audio.showTrackInfoDialog(this.item, trackData);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Codes -3 and -1 both store the HTML; any other code is ignored.
        if (statusCode == -3) {
            this.audio.lastBadHtml = html;
        } else if (statusCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
