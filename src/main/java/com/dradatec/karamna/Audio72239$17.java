/*
 * Fills the track info fields of an Audio72239 from one item and its media metadata. It removes
 * dialog 3, opens dialog 2 with showingTrackInfo set, and logs the event as coming from metadata.
 */
package com.dradatec.karamna;

/**
 * Shows the track info dialog once the media metadata is read.
 * 
 */
final class Audio72239$17 implements MetadataCallback {
	final Audio72239 audio;
	final AudioItem item;
	
	Audio72239$17(Audio72239 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata media) {
		audio.removeDialog(3);
		Audio72239.access$4900(audio);
		
		audio.trackInfoTitle = item.title;
		// With no metadata the three fields are blanked, so values from an earlier track do not
		// remain.
		if (media != null) {
			audio.trackInfoArtist = media.artist;
			audio.trackInfoAlbum = media.album;
			audio.trackInfoYear = media.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		Audio72239.access$4700(audio);

		audio.showingTrackInfo = true;
		
		Audio72239.access$5100(audio);

		audio.showDialog(2);
		
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
