/*
 * Fills the Audio73595 track-info fields for one item from received metadata, removes dialog 3 and
 * shows dialog 2, then logs an analytics event naming MediaMetadata as the source.
 */
package com.dradatec.karamna;

final class Audio73595$17 implements MetadataCallback {
    final Audio73595 audio;
    final AudioItem item;
    
    Audio73595$17(final Audio73595 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.prepareTrackInfo();
        this.audio.resetTrackInfoState();
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata sets artist, album and year to empty strings rather than null.
        if (metadata != null) {
            this.audio.trackInfoArtist = metadata.artist;
            this.audio.trackInfoAlbum = metadata.album;
            this.audio.trackInfoYear = metadata.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The Shoutcast field is always blank on this path, whatever the metadata holds.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Views refresh only after every field is set, and before the dialog is shown.
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
