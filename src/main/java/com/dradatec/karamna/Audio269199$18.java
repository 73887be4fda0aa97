/*
 * Shows the track info dialog for one item when its metadata can't be read: only the title and
 * description are filled, the other fields are emptied, and the analytics event records the
 * failure.
 */
package com.dradatec.karamna;

final class Audio269199$18 implements Runnable {

	final Audio269199 audio;
	final AudioItem item;

	Audio269199$18(final Audio269199 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void run() {
		this.audio.removeDialog(3);
		this.audio.clearTrackInfoState();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.applyTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
