/*
 * When metadata for an AudioItem arrives, removes dialog 3, fills the owner's track-info fields
 * from the item and metadata, then shows dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio74386$17 implements MetadataCallback {

	final Audio74386 owner;
	final AudioItem item;

	Audio74386$17(Audio74386 audio, AudioItem item) {
		owner = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata metadata) {
		owner.removeDialog(3);
		owner.dismissAudioDialog();

		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.formatTrackDuration();

		owner.showingTrackInfo = true;
		owner.resetGettingTrackInfo();
		owner.showDialog(2);
		Analytics.trackEvent("Audio",
				"Show Track Info", "MediaMetadata");
	}
}
