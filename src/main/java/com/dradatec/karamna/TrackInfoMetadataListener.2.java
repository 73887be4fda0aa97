/*
 * Fills Audio72238's track-info fields from the item and the loaded metadata, then shows the info
 * dialog and logs an analytics event.
 */
package com.dradatec.karamna;

final class TrackInfoMetadataListener implements MetadataCallback {
	final Audio72238 audio;
	final AudioItem item;
	TrackInfoMetadataListener(Audio72238 audio, AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings rather than null.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared, since metadata supplies no value for it.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.bindTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
