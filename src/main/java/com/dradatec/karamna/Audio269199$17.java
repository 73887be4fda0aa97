/*
 * Fills an Audio269199's track info from a metadata lookup for one item and shows dialog 2 in
 * place of dialog 3. Title and description always come from the item; artist, album and year come
 * from the metadata or are empty when it is null.
 */
package com.dradatec.karamna;

final class Audio269199$17 implements MetadataCallback {

	final Audio269199 audio;
	final AudioItem item;

	Audio269199$17(final Audio269199 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMetadata(final TrackMetadata metadata) {
		this.audio.removeDialog(3);
		// Earlier track values are cleared before the new fields are written.
		this.audio.clearTrackInfoState();
		this.audio.trackInfoTitle = this.item.title;
		if (metadata != null) {
			this.audio.trackInfoArtist = metadata.artist;
			this.audio.trackInfoAlbum = metadata.album;
			this.audio.trackInfoYear = metadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.applyTrackInfoFields();
		this.audio.showingTrackInfo = true;
		this.audio.prepareTrackInfoDialog();
		this.audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
