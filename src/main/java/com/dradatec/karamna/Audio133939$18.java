/*
 * Runnable that shows the track-info dialog with only the item's title and description, blanking
 * every other field, and logs an error-labelled analytics event.
 */
package com.dradatec.karamna;

final class Audio133939$18 implements Runnable {
	final Audio133939 audio;
	final AudioItem item;

	Audio133939$18(final Audio133939 audioActivity, final AudioItem audioItem) {
		audio = audioActivity;
		item = audioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfoStrings();
		// Unlike the metadata path, the old track-info dialog is removed before the fields are
		// rewritten.
		audio.removeTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepTrackInfosForLayout();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
