/*
 * Metadata callback that shows the track-info dialog for one audio item: it removes dialog 3,
 * resets track-info state, takes title and description from the item and artist, album and year
 * from the metadata, then refreshes the views, marks track info as showing, shows dialog 2 and
 * logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio74485$17 implements MetadataCallback {
    private final Audio74485 audio;
    private final AudioItem item;

    Audio74485$17(Audio74485 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.audio.removeDialog(3);
        Audio74485.clearTrackInfoState(this.audio);
        this.audio.trackTitle = this.item.title;
        if (metadata != null) {
            this.audio.trackArtist = metadata.artist;
            this.audio.trackAlbum = metadata.album;
            this.audio.trackYear = metadata.year;
        } else {
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        Audio74485.refreshTrackInfoViews(this.audio);
        this.audio.showingTrackInfo = true;
        Audio74485.updateTrackInfoDisplay(this.audio);
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
