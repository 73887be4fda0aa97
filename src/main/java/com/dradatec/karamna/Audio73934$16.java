/*
 * Listener that passes a loaded track's metadata, with the item it was built for, to
 * Audio73934.access$3100; on error code -1 or -3 it records the failing URL in the activity's
 * lastBadHtml.
 */
package com.dradatec.karamna;

final class Audio73934$16 implements HtmlFetchTask.TrackLoadListener {
    final Audio73934 activity;
    final AudioItem item;

    Audio73934$16(Audio73934 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(final TrackMetadata2 trackMetadata) {
        Audio73934.access$3100(activity, this.item, trackMetadata);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        switch (errorCode) {
            case -3:
            case -1: {
                activity.lastBadHtml = url;
                break;
            }
        }
    }
}
