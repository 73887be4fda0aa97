/*
 * Metadata callback that refills the activity's track-info fields from the item and the loaded
 * metadata, then swaps dialog 3 for dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio133939$17 implements MetadataListener {
	final Audio133939 audio;
	final AudioItem item;

	Audio133939$17(final Audio133939 audioActivity, final AudioItem audioItem) {
		audio = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		audio.removeDialog(3);
		audio.clearTrackInfoStrings();
		audio.trackInfoTitle = item.title;
		if (trackMetadata != null) {
			audio.trackInfoArtist = trackMetadata.artist;
			audio.trackInfoAlbum = trackMetadata.album;
			audio.trackInfoYear = trackMetadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.prepTrackInfosForLayout();
		audio.showingTrackInfo = true;
		audio.removeTrackInfoDialog();
		audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
