/*
 * Metadata callback that fills the owner's track-info fields for one AudioItem and then shows
 * dialog 2 after removing dialog 3. Title and description come from the item; artist, album and
 * year come from the metadata, and the Shoutcast field is always blank.
 */
package com.dradatec.karamna;

final class Audio269202$17 implements MetadataListener {
    final Audio269202 owner;
    final AudioItem itemForTrackInfo;

    Audio269202$17(Audio269202 owner, AudioItem itemForTrackInfo) {
        this.owner = owner;
        this.itemForTrackInfo = itemForTrackInfo;
    }

    @Override
    public void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.clearTrackInfoView();
        owner.trackInfoTitle = itemForTrackInfo.title;
        // Null metadata sets artist, album and year to empty strings.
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
        owner.trackInfoDescription = itemForTrackInfo.description;
        owner.refreshTrackInfoView();
        // Fields are set first, then the view is refreshed, the flag set, the dialog prepared and
        // shown.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");  
    }
}
