/*
 * Fills Audio73470's track-info fields from the stored item and the received TrackMetadata, then
 * closes dialog 3, shows dialog 2 and logs a MediaMetadata analytics event.
 */
package com.dradatec.karamna;

final class TrackMetadataCallback implements MetadataCallback {

    final AudioItem item;
    final Audio73470 audio;

    TrackMetadataCallback(Audio73470 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.clearTrackInfoFields();
        audio.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year blank, so the item's
        // title and description are shown.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.sendEvent( "Audio", "Show Track Info","MediaMetadata");
    }

}
