package com.dradatec.karamna;

final class Audio72237$16 implements TrackInfoLoader.LoadListener {
    final Audio72237 audio;
    final AudioItem object_id;

    Audio72237$16(Audio72237 audio, AudioItem object_id) {
        this.audio = audio;
        this.object_id = object_id;
    }

    @Override
    public final void onTrackResult(final TrackData trackData) {
        this.audio.showTrackInfo(this.object_id, trackData);
    }

    @Override
    public final void onTrackError(String trackHtml, int event_id) {
        // Only event ids -3 and -1 keep the failing HTML; any other id is ignored.
        if (event_id == -3 || event_id == -1) {
            this.audio.lastBadHtml = trackHtml;
        }
    }
}
