/*
 * Handles a finished metadata lookup for one item. It closes dialog 3, refreshes the list, fills
 * the activity's track-info fields, shows dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

final class Audio73634$17 implements MetadataCallback {
	final AudioItem item;

	Audio73634$17(Audio73634 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);

		activity.refreshList();
		activity.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so values from a previously shown track do
		// not remain.
		if (null != metadata) {
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoText();
		activity.showingTrackInfo = true;

		activity.updatePlayerControls();
		activity.showDialog(2);

		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}

	final Audio73634 activity;
}
