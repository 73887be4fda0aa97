/*
 * Listener for a track-info fetch made for Audio74380. A successful load shows the item's
 * metadata; on error codes -3 or -1 the returned HTML is kept in lastBadTrackInfoHtml, and other
 * errors are ignored.
 */
package com.dradatec.karamna;

final class Audio74380$16 implements TrackInfoFetcher.TrackLoadListener {
    final Audio74380 outer;
    final AudioItem item;
    Audio74380$16(Audio74380 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }
    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        outer.showTrackInfo(item, metadata);
    }
    @Override
    public final void onError(String html, int httpCode) {
        if ((httpCode == -3) || (httpCode == -1)) {
            outer.lastBadTrackInfoHtml = html;
        }
    }
}
