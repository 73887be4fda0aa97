/*
 * Fallback for when metadata cannot be read: closes dialog 3 and shows dialog 2 with only the
 * item's title and description, leaving the other fields blank, and logs the error source.
 */
package com.dradatec.karamna;

final class Audio73636$18 implements Runnable {

	final Audio73636 audio;
	final AudioItem item;

	Audio73636$18(Audio73636 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetMetadata();
		audio.resetDialogAnimation();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
