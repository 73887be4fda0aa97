/*
 * Fills the activity's track-info fields from an audio item and, when present, its media metadata,
 * then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio133934$17 implements MetadataCallback {
    final Audio133934 outer;
    final AudioItem item;

    Audio133934$17(Audio133934 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.resetTrackInfoView();
        outer.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings rather than null.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear = metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoHeader();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
