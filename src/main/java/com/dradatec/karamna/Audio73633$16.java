/*
 * Passes the result of a track-info load for one AudioItem to its Audio73633 owner. On success it
 * shows the metadata; on error codes -3 or -1 it keeps the returned HTML in lastBadHtml.
 */
package com.dradatec.karamna;

import com.dradatec.karamna.TrackInfoLoader.TrackLoadListener;

final class Audio73633$16 implements TrackLoadListener {
    final Audio73633 owner;
    final AudioItem item;

    Audio73633$16(Audio73633 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata2 meta) {
        owner.showTrackInfo(item, meta);
    }

    @Override
    public final void onTrackLoadError(final String html, int responseCode) {
        // Any other response code is ignored.
        if (responseCode == -3) {
            owner.lastBadHtml = html;
        } else if (responseCode == -1) {
            owner.lastBadHtml = html;
        }
    }
}
