/*
 * Listener for an HtmlFetchTask track load for an Audio269197 activity: on success it passes the
 * item and metadata to showTrackInfo, and on failure codes -3 or -1 it keeps the rejected HTML in
 * lastBadInfoHtml, ignoring other codes.
 */
package com.dradatec.karamna;

final class Audio269197$16 implements HtmlFetchTask.TrackLoadListener {
    
    Audio269197$16(Audio269197 activity, AudioItem item) { this.activity = activity; this.item = item; }
    
    @Override
    public final void onTrackInfoLoaded(TrackMetadata2 metadata) {
        Audio269197.showTrackInfo(activity, item, metadata);
    }
    
    @Override
    public final void onLoadFailed(String invalidHtml, int msgCode) {
        if (msgCode == -3 || msgCode == -1) {
            activity.lastBadInfoHtml = invalidHtml;
        }
    }
    
    final Audio269197 activity;
    final AudioItem item;
}
