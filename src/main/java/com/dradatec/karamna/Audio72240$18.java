/*
 * Runnable that shows track info for one item with only its title and description, leaves the
 * other fields empty, and logs the event as an AssetFileDescriptor error.
 */
package com.dradatec.karamna;

final class Audio72240$18 implements Runnable {
	final Audio72240 audio;
	final AudioItem item;

	Audio72240$18(Audio72240 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The views are updated before the dialog is prepared and shown.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}
