/*
 * Fills Audio72238's track-info fields with only the item's title and description, clears the
 * shoutcast text, shows the info dialog and logs an analytics event labelled as an
 * AssetFileDescriptor error.
 */
package com.dradatec.karamna;

final class TrackInfoErrorRunnable implements Runnable {	
	final Audio72238 audio;
	final AudioItem item;
	TrackInfoErrorRunnable(Audio72238 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Artist, album and year are always blank on this path.
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfoViews();
		audio.showingTrackInfo = true;
		// Views are bound and the dialog prepared before showDialog, so it opens with these
		// values.
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

}
