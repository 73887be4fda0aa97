package com.dradatec.karamna;

/**
 * Fills the Track Info fields from the metadata, or blanks artist, album and year when none came
 * back. The string array is rebuilt only after every field is set, so the dialog shows the new
 * values.
 */
final class Audio73468$17 implements MetadataCallback{

	final Audio73468 activity;
	final AudioItem item;

	Audio73468$17(Audio73468 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata){
		// remove the "loading track info" progress dialog
		activity.removeDialog(3);

		// forget that we have song position for Track Info
		activity.forgetTrackInfoSongPosition();

		// update track info displayed in Track Info dialog
		activity.trackInfoTitle = item.title;
		if (metadata != null){
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}else{
			// couldn't get any useful metadata
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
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

		// track info displayed
		Analytics.trackEvent("Audio",
				"Show Track Info", "MediaMetadata");

	}
}
