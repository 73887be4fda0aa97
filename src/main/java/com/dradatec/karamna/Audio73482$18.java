/*
 * Runnable for one item that removes dialog 3, resets the track info and refreshes the list. It
 * then shows dialog 2 with only the item's title and description, leaves the artist, album, year
 * and shoutcast fields empty, and logs an error analytics event.
 */
package com.dradatec.karamna;

final class Audio73482$18 implements Runnable {

	final Audio73482 activity;
	final AudioItem item;
	
	Audio73482$18(Audio73482 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.refreshList();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoFields();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
