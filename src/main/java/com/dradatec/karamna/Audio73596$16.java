/*
 * Listener bound to one audio item: when track metadata loads, it shows the track-info dialog;
 * when loading fails with code -3 or -1, it records the failing url in lastBadTrackInfoHtml.
 */
package com.dradatec.karamna;

final class Audio73596$16 implements TrackMetadataLoader.TrackLoadListener {
    final Audio73596 audio;
    final AudioItem item;

    Audio73596$16(Audio73596 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata2 trackMetadata) {
        Audio73596.showTrackInfoDialog(audio, item, trackMetadata);
    }

    @Override
    public final void onLoadFailed(String url, int code) {
        if (code == -3 || code == -1) {
            audio.lastBadTrackInfoHtml = url;
        }
    }
}
