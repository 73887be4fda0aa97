/*
 * Passes fetched track metadata for one item back to the owner. On failure it records the url only
 * for error codes -3 and -1; any other error code is ignored.
 */
package com.dradatec.karamna;

final class TrackInfoLoadListener implements HtmlFetchTask.TrackLoadListener {
    final Audio133923 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio133923 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        Audio133923.access$3100(owner, item, metadata);
    }

    @Override
    public final void onError(String url, int error) {
        if ((error == -3) || (error == -1)) {
            // Remember the url that failed.
            owner.lastBadUrl = url;
        }
    }
}
