package com.dradatec.karamna;

/**
 * Receives the track info load for one item; only a successful load shows the info.
 */
final class Audio73627$16 implements TrackInfoLoader.TrackLoadListener {

    final Audio73627 outer;
    final AudioItem item;

    Audio73627$16 (final Audio73627 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    } // ctor


    @Override
    public final void onLoaded(final TrackMetadata2 trackInfo) {


        outer.showTrackInfo(item, trackInfo);



    } // onLoaded

    @Override
    public final void onLoadError(String errorMessage, int responseCode) {

        // Remember the failing info URL only for these two response codes.
        if (responseCode == -3 || responseCode == -1) {
            // The error message itself is kept as the bad URL; other codes leave the previous
            // value unchanged.
            outer.lastBadInfoUrl = errorMessage;
        }

    } // onLoadError

}
