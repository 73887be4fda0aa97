/*
 * Listener for one track's HtmlFetchTask: it passes loaded metadata, together with the item, to
 * Audio73632 through access$3100, and keeps the HTML of any response with code -3 or -1 in
 * lastBad7Html.
 */
package com.dradatec.karamna;

final class Audio73632$16 implements HtmlFetchTask.TrackLoadListener {
    final Audio73632 audio;
    final AudioItem item;

    Audio73632$16(Audio73632 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata2 metadata) {
        Audio73632.access$3100(audio, item, metadata);
    }

    @Override
    public final void onResponse(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1)
            audio.lastBad7Html = html;
    }
}
