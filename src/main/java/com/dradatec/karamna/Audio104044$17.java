/*
 * Fills the track-info fields of audio from one AudioItem and its loaded metadata, then refreshes
 * the views, removes dialog 3, shows dialog 2 and logs an analytics event labelled MediaMetadata.
 */
package com.dradatec.karamna;

final class Audio104044$17 implements MetadataCallback {
    final Audio104044 audio;
    final AudioItem item;

    Audio104044$17(Audio104044 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        audio.removeDialog(3);
        audio.resetTrackInfoFields();

        audio.trackInfoTitle = item.title;
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        } else { // `null` Metadata
            audio.trackInfoArtist="";
            audio.trackInfoAlbum="";
            audio.trackInfoYear="";
        }
        audio.trackInfoShoutcast="";
        audio.trackInfoDescription=item.description;
        audio.refreshTrackInfoViews();

        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
