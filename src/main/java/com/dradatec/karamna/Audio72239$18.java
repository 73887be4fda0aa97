/*
 * Fallback that opens the same track info dialog without metadata. The title and description come
 * from the item, and every other field is cleared before dialog 3 is removed and dialog 2 shown.
 */
package com.dradatec.karamna;

/**
 * Shows the track info dialog without media metadata.
 * 
 */
final class Audio72239$18 implements Runnable {
	final Audio72239 audio;
	final AudioItem item;
	
	Audio72239$18(Audio72239 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio72239.access$4900(audio);
		Audio72239.access$5100(audio);
		
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;

		Audio72239.access$4700(audio);

		audio.showingTrackInfo = true;
		audio.showDialog(2);
		
		// A separate label keeps these fallback showings apart from the metadata path in
		// analytics.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
	
}
