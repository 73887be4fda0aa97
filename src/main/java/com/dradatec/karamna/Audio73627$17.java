/*
 * Fills the outer screen's track-info fields once metadata arrives for one audio item, then shows
 * the track-info dialog and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio73627$17 implements MetadataCallback {

    final Audio73627 outer;
    final AudioItem item;

    Audio73627$17 (final Audio73627 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    } // ctor


    @Override
    public final void onMetadata(final TrackMetadata trackInfo) {
        // Dialog 3 is removed and old values are cleared before new ones are written, so nothing
        // from an earlier track survives.
        outer.removeDialog(3);
        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            // Dont show artist, album and year values.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // The Shoutcast field is always blank on this path; fields are bound only after every
        // value is set.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.bindTrackInfoFields();

        outer.showingTrackInfo = true;

        outer.prepareTrackInfoDialog();
        outer.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");

    } // onMetadata

}
