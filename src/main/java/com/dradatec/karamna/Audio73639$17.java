/*
 * Handles a metadata result for one audio item. It closes dialog 3 and the holo dialog, then fills
 * the shared track info fields from the item and the result. Artist, album and year become empty
 * strings when the result is null. It then reopens the holo dialog, shows dialog 2 and records an
 * analytics event.
 */
package com.dradatec.karamna;

final class Audio73639$17 implements MetadataCallback {
    final Audio73639 audio;
    final AudioItem item;

    Audio73639$17(Audio73639 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata result) {
        this.audio.removeDialog(3);
        this.audio.hideHoloDialog();
        this.audio.trackInfoTitle = this.item.title;
        if (result != null) {
            this.audio.trackInfoArtist = result.artist;
            this.audio.trackInfoAlbum = result.album;
            this.audio.trackInfoYear = result.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Cleared in both cases, so a value left by an earlier track does not show.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showHoloDialog();
        this.audio.showingTrackInfo = true;
        this.audio.raiseAboutCross();
        this.audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
