package com.dradatec.karamna;

/**
 * Fills the track-info fields from metadata, then closes dialog 3 and opens dialog 2.
 */
final class Audio100562$17 implements MetadataCallback {

	final Audio100562        this$0;
	
	final AudioItem val$item;
	
	
	Audio100562$17(Audio100562 activity, AudioItem item) {
		this.this$0 = activity;
        val$item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
    	this$0.removeDialog(3);
    	this$0.dismissLoadSpinner();
		this$0.trackInfoTitle = val$item.title;
		// Null metadata still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (null != metadata) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
	        this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
        // The shoutcast field is cleared in both cases.
        this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showSpinner();
		this$0.showingTrackInfo = true;
		this$0.toggleMetaOnOff();
		this$0.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
