/*
 * Callback that, once metadata for an item arrives, removes dialog 3, fills the activity's
 * track-info fields from the item and the metadata, refreshes the views, marks track info as
 * showing, shows dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio74380$17 implements MetadataCallback {
    final Audio74380 outer;
    final AudioItem item;
    Audio74380$17(Audio74380 activity, AudioItem curItem) {
        outer = activity;
        item = curItem;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings instead of leaving whatever
        // resetTrackInfo produced.
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
