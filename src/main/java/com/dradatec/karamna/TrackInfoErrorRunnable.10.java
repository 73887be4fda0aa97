/*
 * Runs when track info cannot be read. It removes dialog 3 and the progress indicator, and fills
 * the track-info fields from the item's title and description while blanking artist, album, year
 * and shoutcast. It then refreshes the description, prepares dialog 2, shows it, and logs an
 * analytics event.
 */
package com.dradatec.karamna;

final class TrackInfoErrorRunnable implements 
		Runnable {
	final Audio73932 audio;
	final AudioItem trackItem;
	TrackInfoErrorRunnable(Audio73932 audioArg,
			AudioItem trackItemArg) { 
		super();
		audio = audioArg;
		trackItem = trackItemArg;
	}
	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.dismissTrackInfoProgress();
		audio.trackInfoTitle = trackItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = trackItem.description;
		audio.refreshTrackInfoDescription();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
