/*
 * Fills the owner's track info fields from an audio item and the metadata loaded for it, then
 * removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

/**
 * Receives the metadata of a track and shows the track info dialog.
 *
 */
final class Audio72242$17 implements MetadataCallback {
    final Audio72242 owner;
    final AudioItem audioItem;

    Audio72242$17(Audio72242 audio, AudioItem audioItem) {
        owner = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackData) {
        owner.removeDialog(3);

        owner.resetTrackInfo();

        owner.trackInfoTitle = audioItem.title;

        // Null metadata still shows the dialog, with artist, album and year set to empty strings
        // instead of null.
        if (trackData != null) {
            owner.trackInfoArtist = trackData.artist;
            owner.trackInfoAlbum = trackData.album;
            owner.trackInfoYear = trackData.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = audioItem.description;

        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;
        // Every field is set and the views refreshed before the dialog is prepared and shown.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
