/*
 * Fills the track fields of outer with the item's title and description and, when metadata
 * arrived, its artist, album and year. It then shows the track info dialog and logs an analytics
 * event.
 */
package com.dradatec.karamna;

final class ShowTrackInfoCallback implements MetadataCallback {
    final Audio74390 outer;
    final AudioItem item;

    ShowTrackInfoCallback(Audio74390 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.removeDialog(3);
        outer.finishTrackInfoRequest();
        outer.trackTitle = item.title;
        // A null metadata sets the three fields to empty strings, so no values from an earlier
        // track are left in them.
        if(metadata != null) {
            outer.trackArtist = metadata.artist;
            outer.trackAlbum = metadata.album;
            outer.trackYear = metadata.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.resetTrackExtras();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
