/*
 * Forwards the loaded track info for one item to Audio73939. For errors it records the failing
 * source only when the code is -3 or -1, and other codes are ignored.
 */
package com.dradatec.karamna;

/**
 * Receives the outcome of a track info request for an audio item.
 */
final class Audio_MediaNavObserver_1 implements TrackInfoLoader.Listener {
    private final Audio73939 audio;
    private final AudioItem item;

    Audio_MediaNavObserver_1(Audio73939 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackInfoData data) {
        audio.showLoadedTrackInfo(item, data);
    }

    @Override
    public final void onError(String source, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.trackInfoErrorSource = source;
        }
    }
}
