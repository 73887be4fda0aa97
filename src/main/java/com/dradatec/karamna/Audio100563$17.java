/*
 * Fills the activity's track-info fields once metadata for one AudioItem arrives. It closes dialog
 * 3 and the load spinner, and takes artist, album and year from the metadata, or uses empty
 * strings when the metadata is null. It always clears the shoutcast field, then shows dialog 2 and
 * logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio100563$17 implements MetadataCallback {

	final Audio100563        audio;
	
	final AudioItem item;
	
	
	Audio100563$17(Audio100563 activity, AudioItem item) {
		this.audio = activity;
        this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
    	audio.removeDialog(3);
    	audio.dismissLoadSpinner();
		audio.trackInfoTitle = item.title;
		if (null != metadata) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
	        audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
        audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showSpinner();
		audio.showingTrackInfo = true;
		audio.toggleMetaOnOff();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
