/*
 * Receives a track-info load result for one AudioItem: success passes the data to the owner's
 * showTrackInfo, and only status codes -3 and -1 keep the error message in owner.lastBadInfoHtml.
 */
package com.dradatec.karamna;

final class Audio269202$16 implements TrackInfoLoader.LoadListener {
    final Audio269202 owner;
    final AudioItem itemForTrackInfo;

    Audio269202$16(Audio269202 owner, AudioItem itemForTrackInfo) {
        this.owner = owner;
        this.itemForTrackInfo = itemForTrackInfo;
    }

    @Override
    public void onTrackLoaded(TrackData data) {
        owner.showTrackInfo(itemForTrackInfo, data);
    }

    @Override
    public void onLoadError(String message, int statusCode) {
        if (statusCode == -3 || statusCode == -1) {
            owner.lastBadInfoHtml = message;
        }
    }
}
