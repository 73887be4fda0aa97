package com.dradatec.karamna;

/**
 * Receives the loaded metadata of a track, or the error that stopped loading it.
 */
final class Audio73719$16 implements TrackMetadataLoader.TrackLoadListener {
    final Audio73719 outer;
    final AudioItem audioItem;

    Audio73719$16(final Audio73719 audio,
            final AudioItem item) {
        this.outer = audio;
        this.audioItem = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata2 metadata) {
        Audio73719.access$3100(this.outer, this.audioItem, metadata);
    }

    @Override
    public final void onError(String filename, int errorNum) {
        // Only error numbers -3 and -1 record the file in failedTrackFile. All other errors are
        // ignored.
        if (errorNum == -3
                || errorNum == -1) {
            this.outer.failedTrackFile = filename;
        }
    }
}
