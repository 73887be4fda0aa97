/*
 * Metadata callback for one item. It removes dialog 3, resets the activity's track info and fills
 * its fields from the item and the metadata, using empty strings for artist, album and year when
 * the metadata is null. It then refreshes the fields and the list, shows dialog 2 and logs an
 * analytics event.
 */
package com.dradatec.karamna;

final class Audio73482$17 implements MetadataCallback {

	final Audio73482 activity;
	final AudioItem item;
	
	Audio73482$17(Audio73482 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (metadata != null) {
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
		activity.refreshTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.refreshList();
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
