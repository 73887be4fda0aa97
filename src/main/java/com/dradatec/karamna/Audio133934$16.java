/*
 * Forwards a finished track-metadata load for one audio item to the activity's showTrackInfo; on
 * error it keeps the message only for codes -3 and -1 and ignores other codes.
 */
package com.dradatec.karamna;

final class Audio133934$16 implements TrackLoader.TrackLoadListener {
    final Audio133934 outer;
    final AudioItem item;

    Audio133934$16(Audio133934 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata2 metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String errorMessage , int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml= errorMessage;
        }
    }
}
