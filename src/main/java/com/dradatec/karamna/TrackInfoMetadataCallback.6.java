/*
 * Fills the activity's track info when metadata arrives, then saves it, marks it as showing,
 * clears the loading state and shows dialog 2. Title and description always come from the item;
 * artist, album and year come from the metadata, or are blank when it is null. Unlike
 * TrackInfoErrorRunnable, the loading state is reset after saving rather than before.
 */
package com.dradatec.karamna;

final class TrackInfoMetadataCallback implements MetadataCallback {
    private final Audio73723 activity;
    private final AudioItem item;

    TrackInfoMetadataCallback(Audio73723 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.checkTrackInfoCache();
        activity.trackInfoTitle = item.title;
        // Null metadata still leads to the dialog being shown, with only the item's own fields
        // filled.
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
        activity.trackInfoDescription = item.description;
        activity.saveTrackInfo();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoLoading();
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
