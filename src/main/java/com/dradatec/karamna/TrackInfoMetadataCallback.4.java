package com.dradatec.karamna;

/**
 * Shows media metadata for given item when available
 */
final class TrackInfoMetadataCallback implements MetadataCallback {
	final Audio73601 owner;
	final AudioItem item;
	TrackInfoMetadataCallback(final Audio73601 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
    /**
     * Show the track info from the retrieved metadata
     */
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
	   	// Removes dialog 3 before dialog 2 is shown.
	   	owner.removeDialog(3);
	   	// Reset info
        Audio73601.clearTrackInfo(owner);
        // Store it
        owner.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings rather than null, matching
        // TrackInfoErrorRunnable.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;            
        }
    	else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";        		
    	}
        owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	// Update views
    	Audio73601.updateTrackInfoViews(owner);
    	owner.showingTrackInfo = true;
        // Show track info dialog
    	Audio73601.prepareTrackInfoDialog(owner);
    	owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
