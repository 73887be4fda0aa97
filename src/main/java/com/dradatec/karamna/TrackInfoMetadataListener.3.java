/*
 * Receives track metadata and fills the activity's track-info fields from it and from the item,
 * then refreshes the views and panel and shows dialog 2 after removing dialog 3.
 */
package com.dradatec.karamna;

final class TrackInfoMetadataListener implements MetadataListener {

    final AudioActivity owner;
    final AudioItem item;

    TrackInfoMetadataListener(AudioActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        AudioActivity.clearTrackInfoFields(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata gives blank artist, album and year, the same result as the fallback path,
        // but it is still logged under the MediaMetadata label.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always blank here, whatever the metadata holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        AudioActivity.updateTrackInfoViews(owner);
        // The flag is set before refreshTrackInfoPanel, which runs after it.
        owner.showingTrackInfo = true;
        AudioActivity.refreshTrackInfoPanel(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
