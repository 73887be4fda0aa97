package com.dradatec.karamna;

/**
 * Called when a track has been loaded.
 *
 */
final class Audio72242$16 implements TrackLoader.TrackLoadListener {
    final Audio72242 owner;
    final AudioItem audioItem;

    Audio72242$16(Audio72242 audio, AudioItem audioItem) {
        owner = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoadResult(TrackMetadata2 trackData) {
        // Shows info for the item captured at construction.
        owner.showTrackInfo(audioItem, trackData);
    }
    /**
     * Called if an error occurs while loading a track.
     * @param message an error message
     * @param result a result code
     */
    @Override
    public final void onErrorMessage(String message, int result) {
        // Only result codes -3 and -1 keep the message in owner.lastBadHtml; every other code is
        // dropped.
        if (result == -3 || result == -1) {
            owner.lastBadHtml = message;
        }
    }
}
