/*
 * Fills the track info fields from the item and the loaded metadata, then swaps the loading dialog
 * for the track info dialog. It follows the same steps as the error fallback, except that artist,
 * album and year come from the metadata.
 */
package com.dradatec.karamna;

/**
 * Shows the track info dialog for an item once its metadata is available.
 */
final class ItemMetadataCallback implements MetadataCallback {
	
	final Audio73640 audio;
	final AudioItem item;
	
	ItemMetadataCallback(Audio73640 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		// 3: loading track info dialog
    		audio. removeDialog(3);
		audio.clearTrackInfo();
		audio.resetTrackInfoDialog();
		audio.trackInfoTitle = item.title;
	        // A null metadata still shows the dialog, with artist, album and year left empty.
	        if (metadata != null) {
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
		audio.updateTrackInfo();

    		audio.showingTrackInfo = true;
		// 2: track info dialog
    		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
}
