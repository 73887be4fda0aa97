/*
 * Track-load listener tied to one Audio73600 and one AudioItem: a successful load shows that
 * item's track info with the fetched metadata, while error code -3 or -1 keeps the returned HTML
 * in lastBadHtml and other codes are ignored.
 */
package com.dradatec.karamna;

final class Audio73600$16 implements HtmlFetchTask.TrackLoadListener {
    final Audio73600 audio;
    final AudioItem item;

    Audio73600$16(Audio73600 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
