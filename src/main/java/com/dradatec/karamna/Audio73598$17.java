/*
 * Metadata callback that fills the track-info fields of an Audio73598 from one item and the loaded
 * metadata, removes dialog 3 and shows dialog 2, then logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio73598$17 implements MetadataListener {
    final Audio73598 audio;
    final AudioItem item;

    Audio73598$17(Audio73598 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Fields are reset before being filled, and showDialog comes only after refreshTrackInfo
        // and prepareTrackInfoDialog, so the dialog opens with the new values.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        this.audio.trackInfoTitle = this.item.title;
        // Null metadata leaves artist, album and year empty instead of failing.
        if (trackMetadata != null) {
            this.audio.trackInfoArtist = trackMetadata.artist;
            this.audio.trackInfoAlbum = trackMetadata.album;
            this.audio.trackInfoYear = trackMetadata.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfo();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
