package com.dradatec.karamna;

/**
 * Only status codes -3 and -1 store the message. Other codes leave lastErrorMessage unchanged.
 */
final class ShowTrackInfoLoadListener implements HtmlFetchTask.TrackLoadListener {
    final Audio73638 activity;
    final AudioItem item;

    ShowTrackInfoLoadListener(Audio73638 audio738, AudioItem audioitem) {
        this.activity = audio738;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackMetadata2 metadata2) {
        Audio73638.access$3100(activity, item, metadata2);
    }

    @Override
    public final void onStatus(String s, int i) {
        if (i == -3 || i == -1)
            activity.lastErrorMessage = s;
    }
}
