package com.dradatec.karamna;

/**
 * Fills the track-info fields from metadata, then closes dialog 3 and opens dialog 2.
 */
final class Audio100563$17 implements MetadataCallback {

	final Audio100563        this$0;
	
	final AudioItem val$item;
	
	
	Audio100563$17(Audio100563 audio100563, AudioItem audioitem) {
		this.this$0 = audio100563;
        val$item = audioitem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
    	this$0.removeDialog(3);
    	this$0.dismissLoadSpinner();
		this$0.trackInfoTitle = val$item.title;
		// Null metadata still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (null != trackmetadata) {
			this$0.trackInfoArtist = trackmetadata.artist;
			this$0.trackInfoAlbum = trackmetadata.album;
			this$0.trackInfoYear = trackmetadata.year;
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
