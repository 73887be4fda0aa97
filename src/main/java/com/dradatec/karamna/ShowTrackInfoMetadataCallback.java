package com.dradatec.karamna;

final class ShowTrackInfoMetadataCallback implements MetadataCallback {
    final Audio73638 activity;
    final AudioItem item;

    ShowTrackInfoMetadataCallback(Audio73638 audio738, AudioItem audioitem) {
        this.activity = audio738;
        item = audioitem;
    }

    /**
     * Removes dialog 3 and shows dialog 2. Title and description always come from the item.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata) {
        activity.removeDialog(3);
        Audio73638.access$4900(activity);
        activity.trackInfoTitle = item.title;
        // Null metadata blanks artist, album and year so values from an earlier track do not
        // remain.
        if (trackmetadata != null) {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoComment = "";
        activity.trackInfoDescription = item.description;
        Audio73638.access$4700(activity);
        activity.showingTrackInfo = true;
        Audio73638.access$5100(activity);
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
