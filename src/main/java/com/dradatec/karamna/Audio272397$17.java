/*
 * A metadata callback that fills the activity's track info fields for one item, using the item's
 * title and description plus the metadata's artist, album and year. It refreshes and prepares the
 * panel, swaps dialog 3 for dialog 2, and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio272397$17 implements MetadataCallback {
	final Audio272397 audio;
	final AudioItem item;

	Audio272397$17(Audio272397 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata2 trackMetadata) {
		this.audio.removeDialog(3);
		this.audio.resetTrackInfoPanel();
		this.audio.trackInfoTitle = this.item.title;
		if (trackMetadata != null) {
			this.audio.trackInfoArtist = trackMetadata.artist;
			this.audio.trackInfoAlbum = trackMetadata.album;
			this.audio.trackInfoYear = trackMetadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.refreshTrackInfoPanel();
		// The flag is set before the panel is prepared and the dialog shown.
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoPanel();
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
