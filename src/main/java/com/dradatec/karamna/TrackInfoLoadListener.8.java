/*
 * Passes loaded metadata, with the item it belongs to, on to the activity. On failure it records
 * the filename in lastBadHtml only for error codes -3 and -1; other codes are ignored.
 */
package com.dradatec.karamna;

final class TrackInfoLoadListener implements TrackInfoFetcher.TrackLoadListener {
    private final Audio73723 activity;
    private final AudioItem item;

    TrackInfoLoadListener(Audio73723 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata2 metadata) {
        activity.trackInfoLoaded(item, metadata);
    }

    @Override
    public final void onFailed(String filename, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = filename;
        }
    }
}
