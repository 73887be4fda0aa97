/*
 * Runnable that closes the loading dialog and shows the track info dialog using only the audio
 * item's title and description. It blanks the other fields and logs the fallback as an
 * AssetFileDescriptor error.
 */
package com.dradatec.karamna;

final class FallbackTrackInfoTask implements Runnable {
	final Audio73806 activity;
	final AudioItem audioItem;
	
	FallbackTrackInfoTask(Audio73806 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
		
		// Dialog 3 is the loading dialog, dialog 2 shows the track info.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoViews();		
		activity.showingTrackInfo = true;
		activity.prepareTrackInfo();
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", 
			"Error (AssetFileDescriptor)");
	}
}
