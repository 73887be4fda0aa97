/*
 * Shows the track info dialog for an item with only its title and description after its metadata
 * could not be read. It closes dialog 3, clears the pending track info, blanks the artist, album,
 * year and Shoutcast fields, refreshes and shows dialog 2, then logs an analytics event.
 */
package com.dradatec.karamna;

/**
 * Shows the track info dialog without metadata after the metadata could not be read.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio73722 owner;
    final AudioItem item;

    TrackInfoErrorRunnable(final Audio73722 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoText();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfoDialog();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
