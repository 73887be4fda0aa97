/*
 * Handles loaded metadata for one AudioItem. It closes dialog 3, rebuilds the list and fills the
 * screen's track-info fields from the item and the metadata. It then shows dialog 2 and logs an
 * analytics event.
 */
package com.dradatec.karamna;

final class Audio72237$17 implements MetadataListener {
    final Audio72237 audio;
    final AudioItem item;

    Audio72237$17(Audio72237 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.audio.removeDialog(3);
        this.audio.rebuildList();
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year instead of leaving the values from an
        // earlier track.
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared in this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
