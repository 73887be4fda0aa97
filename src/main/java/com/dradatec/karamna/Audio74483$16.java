/*
 * Forwards track metadata loaded for one AudioItem to the owning Audio74483 through access$3100,
 * and keeps the content of some load errors on the owner.
 */
package com.dradatec.karamna;

final class Audio74483$16
        implements HtmlFetchTask.TrackLoadListener {
    final Audio74483 owner;
    final AudioItem item;

    Audio74483$16(Audio74483 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata2 metadata) {
        Audio74483.access$3100(owner, item, metadata);
    }

    @Override
    public final void onLoadError(String content, int errorCode) {
        // Only codes -3 and -1 store the content in lastBadInfoHtml; any other code is ignored.
        if(errorCode == -3 || errorCode == -1) {
            owner.lastBadInfoHtml = content;
        }
    }
}
