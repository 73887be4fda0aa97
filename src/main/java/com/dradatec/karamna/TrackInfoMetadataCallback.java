/*
 * Builds the owner's track info from a metadata result. Title and description come from the item,
 * and artist, album and year come from the metadata when it is present. Dialog 3 then gives way to
 * dialog 2, and an analytics event is sent.
 */
package com.dradatec.karamna;

final class TrackInfoMetadataCallback implements MetadataCallback {
    final Audio133923 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(Audio133923 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        Audio133923.access$4900(owner);
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with these three fields set to empty strings.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio133923.access$4700(owner);
        owner.showingTrackInfo = true;
        Audio133923.access$5100(owner);
        owner.showDialog(2);
        Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
