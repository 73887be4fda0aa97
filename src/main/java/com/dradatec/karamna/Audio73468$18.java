package com.dradatec.karamna;

/**
 * Error path for Track Info. It shows only the item's title and description, blanks artist, album,
 * year and shoutcast, and records an error event.
 */
final class Audio73468$18 implements Runnable{

	final Audio73468 activity;
	final AudioItem item;

	Audio73468$18(Audio73468 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run(){

		// remove the "loading track info" progress dialog
		activity.removeDialog(3);
		
		// forget that we have song position for Track Info
		activity.forgetTrackInfoSongPosition();				

		// update track info displayed in Track Info dialog
		activity.trackInfoTitle = item.title;
		// blank all the rest
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		
		// get latest song position for Track Info
		activity.getTrackInfoSongPosition();

		// we're showing Track Info dialog
		activity.showingTrackInfo = true;

		// update Track Info String array that contains text to display in Track Info dialog
		activity.updateTrackInfoAsStringArray();

		// show the Track Info dialog
		activity.showDialog(2);

		// track info error
		Analytics.trackEvent("Audio",
				"Show Track Info",
				"Error (AssetFileDescriptor)");

	}
}
