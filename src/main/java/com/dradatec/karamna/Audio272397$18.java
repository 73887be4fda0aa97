/*
 * A runnable that shows the track info dialog for one item when no metadata could be read. It uses
 * only the item's title and description, blanks the other fields, and logs the event with an error
 * label.
 */
package com.dradatec.karamna;

final class Audio272397$18 implements Runnable {
	final Audio272397 audio;
	final AudioItem item;

	Audio272397$18(Audio272397 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfoPanel();
		final Audio272397 activity = this.audio;
		final AudioItem item = this.item;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoPanel();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoPanel();
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
