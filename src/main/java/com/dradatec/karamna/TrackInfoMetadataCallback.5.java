/*
 * Shows the track info dialog for an item once its metadata has loaded: it closes dialog 3, fills
 * the owner's fields from the metadata, refreshes and shows dialog 2, then logs an analytics
 * event.
 */
package com.dradatec.karamna;

final class TrackInfoMetadataCallback implements MetadataCallback
{
    final Audio73722 owner;
    final AudioItem item;

    TrackInfoMetadataCallback(final Audio73722 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata)
    {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        // Null metadata gives empty artist, album and year, the same display as
        // TrackInfoErrorRunnable but with a different analytics label.
        if (trackMetadata != null)
        {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDialog();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
