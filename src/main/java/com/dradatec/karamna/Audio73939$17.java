/*
 * Fills the track-info fields of Audio73939 for one item from the received metadata, then removes
 * dialog 3 and shows dialog 2. When metadata is null, artist, album and year are set empty. Title
 * and description always come from the item.
 */
package com.dradatec.karamna;

/**
 * Shows the track info dialog once the metadata of a track has been received.
 */
final class Audio_TrackInfoResult_1 implements TrackInfoResult {
    private final Audio73939 audio;
    private final AudioItem item;

    Audio_TrackInfoResult_1(Audio73939 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void dataReceivedWithData (TrackMetadata meta) {
        audio.removeDialog (3);
        audio.cancelTrackInfoDialog ();
        audio.trackInfoTitle = item.title;
        if (meta != null) {
            audio.trackInfoArtist = meta.artist;
            audio.trackInfoAlbum = meta.album;
            audio.trackInfoYear = meta.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoDialog ();
        audio.showingTrackInfo = true;
        audio.finishTrackInfoRequest ();
        // The fields are set and the request finished before the dialog is shown, so it displays
        // the new values.
        audio.showDialog (2);
        AnalyticsTracker.trackEvent ("Audio", "Show Track Info", "MediaMetadata");
    }
}
