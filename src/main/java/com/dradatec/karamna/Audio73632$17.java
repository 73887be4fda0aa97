/*
 * Fills the Audio73632 track-info fields from the item and the given metadata, removes dialog 3,
 * shows dialog 2 and records a "MediaMetadata" analytics event.
 */
package com.dradatec.karamna;

final class Audio73632$17 implements MetadataCallback {
    final Audio73632 audio;
    final AudioItem item;

    Audio73632$17(Audio73632 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metaData) {
        audio.removeDialog(3);
        Audio73632.access$4900(audio);

        audio.trackInfoTitle = item.title;
        // When the metadata is null, artist, album and year are set to empty strings instead of
        // keeping old values, so the dialog still shows the item's title and description.
        if (metaData != null) {
            audio.trackInfoArtist = metaData.artist;
            audio.trackInfoAlbum = metaData.album;
            audio.trackInfoYear = metaData.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        Audio73632.access$4700(audio);
        audio.showingTrackInfo = true;
        Audio73632.access$5100(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
