/*
 * Fills the Audio72240 track-info fields for one item from a metadata result, then removes dialog
 * 3 and shows dialog 2.
 */
package com.dradatec.karamna;

final class Audio72240$17 implements MetadataCallback {
	final Audio72240 audio;
	final AudioItem item;

	Audio72240$17(Audio72240 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// With null metadata, artist, album and year are set to empty so no values from an earlier
		// track remain.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
}
