/*
 * Fills the activity's track-info fields from the item and the loaded metadata, then replaces
 * dialog 3 with dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio73934$17 implements MetadataCallback {
    final Audio73934 activity;
    final AudioItem item;

    Audio73934$17(Audio73934 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        activity.removeDialog(3);
        Audio73934.access$4900(activity);

        activity.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with artist, album and year blanked rather than
        // left from an earlier track.
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;

        Audio73934.access$4700(activity);

        activity.showingTrackInfo = true;

        Audio73934.access$5100(activity);

        activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
