/*
 * When metadata arrives, closes dialog 3 and fills the activity's track-info fields from the item
 * and the metadata, using blank artist, album and year when the metadata is null, then shows
 * dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio73636$17 implements MetadataCallback {

	final Audio73636 audio;
	final AudioItem item;

	Audio73636$17(Audio73636 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackmetadata) {
		audio.removeDialog(3);
		audio.resetMetadata();
		audio.trackInfoTitle = item.title;
		if (trackmetadata != null) {
			audio.trackInfoArtist = trackmetadata.artist;
			audio.trackInfoAlbum = trackmetadata.album;
			audio.trackInfoYear = trackmetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.resetDialogAnimation();
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}

}
