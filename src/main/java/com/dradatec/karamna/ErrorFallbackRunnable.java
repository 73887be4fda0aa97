/*
 * When run, replaces the loading dialog with the track info dialog, filled only from the item's
 * own title and description, then logs an analytics event.
 */
package com.dradatec.karamna;

final class ErrorFallbackRunnable implements Runnable {
	
	final Audio73640 audio;
	final AudioItem item;
	
	ErrorFallbackRunnable(Audio73640 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// 3: loading track info dialog
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.resetTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		// Fields with no source here are set to empty strings, so values from a previously shown
		// track cannot remain.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true; 
		// 2: track info dialog
		audio.showDialog(2); 
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
