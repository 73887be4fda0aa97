/*
 * Listener passed to HtmlFetchTask that forwards loaded metadata, with its item, to
 * Audio73638.access$3100 and records some status messages on the activity.
 */
package com.dradatec.karamna;

final class ShowTrackInfoLoadListener implements HtmlFetchTask.TrackLoadListener {
    final Audio73638 activity;
    final AudioItem item;

    ShowTrackInfoLoadListener(Audio73638 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata2 metadata) {
        Audio73638.access$3100(activity, item, metadata);
    }

    @Override
    public final void onStatus(String message, int status) {
        // Only status codes -3 and -1 store the message; any other code is ignored.
        if (status == -3 || status == -1)
            activity.lastErrorMessage = message;
    }
}
