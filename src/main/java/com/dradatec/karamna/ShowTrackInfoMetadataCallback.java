/*
 * Callback that fills the activity's track-info fields from the item and from metadata when
 * present, then shows dialog 2 and logs a MediaMetadata analytics event.
 */
package com.dradatec.karamna;

final class ShowTrackInfoMetadataCallback implements MetadataCallback {
    final Audio73638 activity;
    final AudioItem item;

    ShowTrackInfoMetadataCallback(Audio73638 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        Audio73638.access$4900(activity);
        activity.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings, so the dialog shows
        // blank fields instead of values left from an earlier track.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audio73638.access$4700(activity);
        activity.showingTrackInfo = true;
        // Unlike the error path, this helper is called after showingTrackInfo is set and just
        // before the dialog is shown.
        Audio73638.access$5100(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
