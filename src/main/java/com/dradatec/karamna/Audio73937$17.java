/*
 * Fills Audio73937's track-info fields from the captured item and the received metadata, then
 * shows the info dialog. The order is fixed: dialog 3 is removed and the views reset, the fields
 * are assigned and filled in, then dialog 2 is prepared, shown and an analytics event recorded.
 */
package com.dradatec.karamna;

final class Audio73937$17 implements MetadataCallback {
    final Audio73937 audio;
    final AudioItem item;

    Audio73937$17(final Audio73937 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
        // With null metadata, artist, album and year become empty strings, so values from a
        // previously shown track are overwritten.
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
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.fillTrackInfoFields();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
