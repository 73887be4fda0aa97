/*
 * Passes a track-load result for one AudioItem to the activity: on success the item and metadata
 * go to showTrackInfo, and on failure codes -3 or -1 the HTML is stored in lastBadHtml.
 */
package com.dradatec.karamna;

final class Audio74378$16 implements HtmlFetchTask.TrackLoadListener {
    final Audio74378 outer;
    final AudioItem item;
    Audio74378$16(Audio74378 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLoadFailed(String html, int result) {
        if (result == -3 || result == -1) {
            outer.lastBadHtml = html;
        }
    }
}
