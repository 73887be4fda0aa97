/*
 * Removes dialog 3, requests audio focus and fills the Audio73635 track-info fields from one
 * AudioItem and its loaded metadata, then holds a wake lock, shows dialog 2 and sends an analytics
 * event.
 */
package com.dradatec.karamna;

final class Audio73635$17 implements MetadataCallback {
	
	final AudioItem item;
	final Audio73635 audio;
	
	Audio73635$17(final Audio73635 audio, final AudioItem item) {
		
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.requestAudioFocus();
		audio.trackInfoTitle = item.title;

		// Without metadata the fields are blanked so values from an earlier track don't show.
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

		audio.acquireWakeLock();
		audio.showingTrackInfo = true;
		audio.setPlayPauseIcon();
		audio.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
