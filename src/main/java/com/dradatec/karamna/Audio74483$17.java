/*
 * Fills the owner's track-info fields for one AudioItem from TrackMetadata, then shows dialog 2
 * and sends an analytics event labelled MediaMetadata.
 */
package com.dradatec.karamna;

final class Audio74483$17
        implements MetadataCallback {
    final Audio74483 owner;
    final AudioItem item;

    Audio74483$17(Audio74483 activity, AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata info) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(3);
        Audio74483.access$4900(owner);
        owner.trackInfoTitle = item.title;

        // A null result blanks artist, album and year; title and description always come from the
        // item.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio74483.access$4700(owner);
        owner.showingTrackInfo = true;
        Audio74483.access$5100(owner);
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
