/*
 * When a track's metadata can't be read, fills the owner's track-info fields from the item alone:
 * title and description from the item, empty strings for artist, album, year and shoutcast. It
 * then refreshes the views, replaces dialog 3 with dialog 2 and logs an analytics event marking an
 * AssetFileDescriptor error.
 */
package com.dradatec.karamna;

/**
 * Shows track info without metadata
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio73601 owner;
    final AudioItem item;
    TrackInfoErrorRunnable(final Audio73601 owner, final AudioItem item) {
    	this.owner = owner;
    	this.item = item;
    }
    @Override
    public final void run() {
    	owner.removeDialog(3);
        Audio73601.clearTrackInfo(owner);
        // Store it
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	Audio73601.updateTrackInfoViews(owner);
    	owner.showingTrackInfo = true;
    	Audio73601.prepareTrackInfoDialog(owner);
        // Show track info dialog
    	owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
