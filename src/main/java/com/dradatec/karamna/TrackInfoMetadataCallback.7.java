/*
 * Receives loaded media metadata for one track and shows it. It removes dialog 3 and the progress
 * indicator, takes the title and description from the item, and takes artist, album and year from
 * the metadata. A null metadata falls back to empty strings, and shoutcast is always cleared. The
 * description is refreshed before the dialog is prepared, then dialog 2 is shown and an analytics
 * event is logged.
 */
package com.dradatec.karamna;

final class TrackInfoMetadataCallback implements 
		MetadataCallback {
	final Audio73932 audio;
	final AudioItem trackItem;
	TrackInfoMetadataCallback(Audio73932 audioArg,
			AudioItem trackItemArg) { 
		super();
		audio = audioArg;
		trackItem = trackItemArg;
	}
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
audio.removeDialog(3);
audio.dismissTrackInfoProgress();
audio.trackInfoTitle = trackItem.title;
if (metadata != null) {
audio.trackInfoArtist = metadata.artist;
audio.trackInfoAlbum = metadata.album;
audio.trackInfoYear = metadata.year;
}
else {
audio.trackInfoArtist = "";
audio.trackInfoAlbum = "";
audio.trackInfoYear = "";
}
audio.trackInfoShoutcast = "";
audio.trackInfoDescription = trackItem.description;
audio.refreshTrackInfoDescription();
audio.showingTrackInfo = true;
audio.prepareTrackInfoDialog();
audio.showDialog(2);
Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
