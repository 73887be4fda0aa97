/*
 * Metadata callback that closes the loading dialog, fills the activity's track info fields from
 * the loaded metadata and the audio item, then shows the track info dialog and logs the event.
 */
package com.dradatec.karamna;

final class MetadataHandler implements MetadataCallback {
	final Audio73806 activity;
	final AudioItem audioItem;
	
	MetadataHandler(Audio73806 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// Dialog 3 is the loading dialog, dialog 2 shows the track info.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		// Null metadata gives empty strings rather than null fields, so the views never receive
		// null for artist, album or year.
		if (metadata != null) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";			
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoViews();		
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", 
				"MediaMetadata");
	}
}
