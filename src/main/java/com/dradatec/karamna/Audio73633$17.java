/*
 * Handles the metadata fetched for one AudioItem. It removes dialog 3, fills the owner's
 * track-info fields from the item and the metadata, sets showingTrackInfo and shows dialog 2.
 */
package com.dradatec.karamna;

final class Audio73633$17 implements MetadataCallback {
    final Audio73633 owner;
    final AudioItem item;

    Audio73633$17(Audio73633 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {

        owner.removeDialog(3);
        Audio73633.access$4900(owner);

        owner.trackInfoTitle = item.title;
        // A null metadata blanks artist, album and year, so no values are left over from an
        // earlier track.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio73633.access$4700(owner);

        owner.showingTrackInfo = true;
        Audio73633.access$5100(owner);
        owner.showDialog(2);

        // The "MediaMetadata" label separates this path from the error label used in
        // Audio73633$18.
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
