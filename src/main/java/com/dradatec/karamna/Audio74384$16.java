/*
 * Listener built for one AudioItem; onMetadata passes that item and the fetched metadata to
 * Audio74384 through access$3100.
 */
package com.dradatec.karamna;

final class Audio74384$16 implements StreamMetadataFetcher.Listener {

    final Audio74384 audio;

    final AudioItem item;


    Audio74384$16(Audio74384 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio74384.access$3100(audio, item, metadata);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other errors are
        // ignored.
        if (error == -3 || error == -1) {
            audio.lastBadHtml = html;
        }
    }
}
