/*
 * Handles metadata for one item: it removes dialog 3, cancels the owner's loader, fills the
 * owner's track info fields, rebuilds the layout, opens dialog 2 and records an analytics event.
 */
package com.dradatec.karamna;

final class Audio73625$17 implements MetadataListener {
    final Audio73625 owner;

    Audio73625$17(Audio73625 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
    	owner.removeDialog(3);
		owner.cancelLoader();

    	owner.trackInfoTitle = item.title;
    	
    	// Null metadata still opens the dialog, with artist, album and year set to empty strings
    	// so they do not keep an earlier track's values.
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
    	    	
    	owner.removeExistingDialog();
    	owner.showingTrackInfo = true;
    	owner.createLayout();
    	owner.showDialog(2);
    	
        // Analytics
    	Analytics.trackEvent("Audio", "Show Track Info", 
	                 "MediaMetadata");
    }
    
    private final AudioItem item;
}
