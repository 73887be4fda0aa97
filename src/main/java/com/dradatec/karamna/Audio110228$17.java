/*
 * Copies an AudioItem and its metadata into the activity's track-info fields, then replaces dialog
 * 3 with dialog 2 and logs an analytics event.
 */
package com.dradatec.karamna;

/** Shows the track info dialog once the track's metadata is available.
 */

final class Audio110228$17 implements MetadataCallback { 
	@Override
	public final void onMetadataReady(TrackMetadata metadata) {
		activity.removeDialog(3);
		activity.stopCurrentDisconnector();
		TrackMetadata tmd = metadata;
		activity.trackInfoTitle = item.title;
		// Null metadata still shows the dialog, but with artist, album and year blanked, so values
		// from an earlier track are not shown.
		if (tmd != null) { 
			activity.trackInfoArtist = tmd.artist;
			activity.trackInfoAlbum = tmd.album;
			activity.trackInfoYear = tmd.year;
		} else { 
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.prepareTrackInfo();

		activity.showingTrackInfo = true;
		activity.setupDisconnector();
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info",
				"MediaMetadata");
	}
	final Audio110228 activity;
	final AudioItem item;

	Audio110228$17(Audio110228 activity, AudioItem item) { 
		this.activity = activity;
		this.item = item;
	}
}
